/*
 * Turns a list index into a key by applying key to items[index], so index 2 yields key(items[2]).
 */
package com.syvira.tdl.ui.home

import kotlin.jvm.internal.Lambda

/** Maps a date strip index to the key of the item at that index. */
class DateStripItemsKey<T>(
    internal val key: (T) -> Any?,
    internal val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}

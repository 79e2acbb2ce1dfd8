/*
 * Looks up items[index] and returns contentType applied to it. An index outside the list makes get
 * throw IndexOutOfBoundsException.
 */
package com.syvira.tdl.ui.home

import kotlin.jvm.internal.Lambda

/** Maps a date strip index to the content type of the item at that index. */
class DateStripItemsContentType<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}

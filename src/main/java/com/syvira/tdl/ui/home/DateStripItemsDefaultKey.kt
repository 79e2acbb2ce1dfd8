/*
 * Returns null for every item. It keeps no state, so one shared INSTANCE serves all callers.
 */
package com.syvira.tdl.ui.home

import kotlin.jvm.internal.Lambda

/** Default item key for the date strip: no explicit key. */
class DateStripItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = DateStripItemsDefaultKey()
    }
}

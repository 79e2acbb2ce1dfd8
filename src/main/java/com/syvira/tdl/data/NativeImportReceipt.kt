/*
 * Serializable per-category counts from an import, plus skipped items; each count defaults to
 * zero.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeImportReceipt(
    val tasks: Int = 0,
    val summaries: Int = 0,
    val calendars: Int = 0,
    val anniversaries: Int = 0,
    val skipped: Int = 0
)

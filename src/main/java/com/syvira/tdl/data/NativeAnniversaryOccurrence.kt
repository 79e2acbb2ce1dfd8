/*
 * Serializable record for one anniversary occurrence, keyed by id; each flag and calendarID
 * defaults to null when absent.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeAnniversaryOccurrence(
    val id: String,
    val version: Int = 0,
    val done: Boolean? = null,
    val deleted: Boolean? = null,
    val hidden: Boolean? = null,
    val calendarID: String? = null
)

/*
 * Serializable daily summary, keyed by its ISO day.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeSummary(
    val id: String,
    val text: String = "",
    val version: Int = 0
)

/*
 * Serializable schedule preferences: the default calendar and the repeat and anniversary colours.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeSchedulePreferences(
    val version: Int = 0,
    val defaultCalendarID: String? = null,
    val repeatColor: String? = null,
    val anniversaryColor: String? = null
)

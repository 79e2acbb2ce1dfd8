/*
 * Bundles one profile with its tasks and optional native calendar and anniversary data.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires profile; absent fields take their defaults, empty or null.
 */
@Serializable
data class LabTaskList(
    val tasks: List<LabTask> = emptyList(),
    val profile: LabProfile,
    val summaries: List<NativeSummary>? = null,
    val calendars: List<NativeCalendar>? = null,
    val anniversaries: List<NativeAnniversary>? = null,
    val anniversaryOccurrences: List<NativeAnniversaryOccurrence>? = null,
    val preferences: NativeSchedulePreferences? = null,
)

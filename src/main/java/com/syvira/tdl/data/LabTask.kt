/*
 * Declares a serializable task record whose defaulted fields let payloads that omit them still
 * decode, plus a flag derived from its id and day.
 */
package com.syvira.tdl.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.Serializable

/**
 * isGeneratedAnniversary matches the pattern anywhere in id, not only at its end: with day D, both
 * t-D-a and t-D-ab count.
 */
@Serializable
data class LabTask(
    val id: String,
    val day: String,
    val title: String = "",
    val done: Boolean = false,
    val version: Int = 0,
    val scope: PlanScope = PlanScope.DAILY,
    val hidden: Boolean? = null,
    val calendarID: String? = null,
    val recurrence: NativeRepeatRule? = null,
    val occurrence: Boolean? = null,
    val seriesActive: Boolean? = null,
    val legacyReminderID: String? = null,
) {
    // Generated anniversary tasks carry "-<day>-a" inside their id.
    val isGeneratedAnniversary: Boolean get() = id.contains("-$day-a")

    // The ISO day on which the task's plan closes: its day, its week's Sunday or its month's last day.
    val closeDate: String
        get() = when (scope) {
            PlanScope.DAILY -> day
            PlanScope.WEEK -> LocalDate.parse(day).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString()
            PlanScope.MONTH -> YearMonth.parse(day.take(7)).atEndOfMonth().toString()
        }
}

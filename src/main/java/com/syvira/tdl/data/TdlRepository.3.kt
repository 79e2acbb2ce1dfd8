/*
 * Keeps a client-side copy of a lab schedule in state flows, filled from the schedule endpoint one
 * month at a time. readScheduleLocked fetches a month, apply spreads the reply over the flows, and
 * the month key is remembered so prepareMonth does not fetch it again. Each task change sends its
 * request, then re-reads the current month so the flows show the server's state.
 */
package com.syvira.tdl.data

import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow

class TdlRepository {
    private val api = TdlApi()
    private var token: String? = null

    private val _profile = MutableStateFlow(LabProfile())
    private val _tasks = MutableStateFlow<List<LabTask>>(emptyList())
    private val _summaries = MutableStateFlow<List<NativeSummary>>(emptyList())
    private val _calendars = MutableStateFlow<List<NativeCalendar>>(emptyList())
    private val _anniversaries = MutableStateFlow<List<NativeAnniversary>>(emptyList())
    private val _anniversaryOccurrences = MutableStateFlow<Map<String, NativeAnniversaryOccurrence>>(emptyMap())
    private val _preferences = MutableStateFlow(NativeSchedulePreferences())
    /**
     * Month keys in "yyyy-MM-01" form that have already been fetched; nothing here removes
     * entries.
     */
    private val materializedMonths = mutableSetOf<String>()

    private suspend fun readScheduleLocked(month: String? = null) {
        val monthKey = month ?: YearMonth.now().atDay(1).toString()
        val body = api.bodyOf("month" to monthKey)
        val result = api.send("v1/schedule/range", "POST", token, body, ::parseTaskList)
        apply(result)
        // Recorded only after apply has run on the reply.
        materializedMonths += monthKey
    }

    suspend fun prepareMonth(month: String) {
        // A "yyyy-MM" key is widened to the first day of that month.
        val monthKey = if (month.length == 7) "$month-01" else month
        // The key must match the "yyyy-MM-01" form stored by readScheduleLocked for this check to
        // hit.
        if (monthKey in materializedMonths) return
        readSchedule(monthKey)
    }

    private fun apply(data: LabTaskList) {
        _profile.value = data.profile
        _tasks.value = data.tasks
        // Profile and tasks are always replaced; these optional sections keep their previous value
        // when the reply leaves them null.
        data.summaries?.let { _summaries.value = it }
        data.calendars?.let { _calendars.value = it }
        data.anniversaries?.let { _anniversaries.value = it }
        // associateBy keeps the last occurrence when ids repeat.
        data.anniversaryOccurrences?.let { occurrences -> _anniversaryOccurrences.value = occurrences.associateBy { it.id } }
        data.preferences?.let { _preferences.value = it }
    }

    /**
     * A null result from guard becomes false through the Elvis operator.
     */
    suspend fun addTask(day: String, title: String, scope: PlanScope): Boolean = guard {
        val body = api.bodyOf(
            "day" to day,
            "title" to title,
            "scope" to scope.name.lowercase(),
        )
        api.send("v1/tasks", "POST", token, body, ::parseTask)
        // Re-reads the current month, not the month of the given day.
        readScheduleLocked()
        true
    } ?: false

    suspend fun toggleDone(task: LabTask): Boolean = guard {
        // Sends the inverse of the task's current done flag together with its version.
        val body = api.bodyOf("version" to task.version, "done" to !task.done)
        api.send("v1/tasks/${task.id}", "PATCH", token, body, ::parseTaskReply)
        readScheduleLocked()
        true
    } ?: false

    suspend fun renameTask(task: LabTask, title: String): Boolean = guard {
        val body = api.bodyOf("version" to task.version, "title" to title)
        api.send("v1/tasks/${task.id}", "PATCH", token, body, ::parseTaskReply)
        readScheduleLocked()
        true
    } ?: false

}

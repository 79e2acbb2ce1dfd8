package com.syvira.tdl.data

class TdlRepository {

    /**
     * Sends a DELETE carrying the task's version, then removes every entry with that id from the
     * local list and rereads the schedule; a null result from guard becomes false.
     */
    suspend fun deleteTask(task: LabTask): Boolean = guard {
        api.send("v1/tasks/${task.id}", "DELETE", token, api.bodyOf("version" to task.version), ::parseOk)
        _tasks.value = _tasks.value.filterNot { it.id == task.id }
        readScheduleLocked()
        true
    } ?: false

    suspend fun saveSettings(
        task: LabTask,
        hidden: Boolean,
        calendarID: String,
        scope: PlanScope,
        month: String,
        stopRecurrence: Boolean = false,
    ): Boolean = guard {
        val fields = mutableMapOf<String, Any>("version" to task.version)
        // With stopRecurrence set, the body holds only the version and the stop flag, so the
        // hidden and calendarID arguments are ignored.
        if (stopRecurrence) {
            fields["stopRecurrence"] = true
        } else {
            fields["hidden"] = hidden
            fields["calendarID"] = calendarID
        }
        // The field map is flattened into pairs so bodyOf receives them as varargs.
        api.send("v1/tasks/${task.id}", "PATCH", token, api.bodyOf(*fields.toList().toTypedArray()), ::parseTaskReply)
        // Drop the materialized months and reload the schedule from the server.
        materializedMonths.clear()
        readScheduleLocked(month)
        true
    } ?: false

    /**
     * Works like saveSettings but also sends the repeat rule, unless stopSeries sends only the
     * version and stop flag.
     */
    suspend fun saveTaskSettings(
        task: LabTask,
        hidden: Boolean,
        calendarID: String,
        rule: NativeRepeatRule,
        month: String,
        stopSeries: Boolean = false,
    ): Boolean = guard {
        val fields = mutableMapOf<String, Any>("version" to task.version)
        if (stopSeries) {
            fields["stopRecurrence"] = true
        } else {
            fields["hidden"] = hidden
            fields["calendarID"] = calendarID
            fields["recurrence"] = rule
        }
        api.send("v1/tasks/${task.id}", "PATCH", token, api.bodyOf(*fields.toList().toTypedArray()), ::parseTaskReply)
        // Every cached month is cleared, not just the one passed in.
        materializedMonths.clear()
        readScheduleLocked(month)
        true
    } ?: false
}

/*
 * Holds a signed-in session's data as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. A token restored from the optional SessionStore is
 * reused by readSchedule to fill the flows; logOut and a 401 during restore wipe them together.
 * The busy and message flows carry UI status and are left alone when the session is cleared.
 */
package com.syvira.tdl.data

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TdlRepository(
    private val api: TdlApi = TdlApi(),
    private val sessionStore: SessionStore? = null,
) {
    /**
     * Set from the store in restoreSession and nulled only in clearSession; logOut uses its
     * presence to decide whether to call the server.
     */
    private var token: String? = null
    private val mutex = Mutex()

    private val _profile = MutableStateFlow<LabProfile?>(null)
    val profile: StateFlow<LabProfile?> = _profile.asStateFlow()
    private val _tasks = MutableStateFlow<List<LabTask>>(emptyList())
    val tasks: StateFlow<List<LabTask>> = _tasks.asStateFlow()
    private val _summaries = MutableStateFlow<List<NativeSummary>>(emptyList())
    val summaries: StateFlow<List<NativeSummary>> = _summaries.asStateFlow()

    private val _calendars = MutableStateFlow<List<NativeCalendar>>(emptyList())
    val calendars: StateFlow<List<NativeCalendar>> = _calendars.asStateFlow()
    private val _anniversaries = MutableStateFlow<List<NativeAnniversary>>(emptyList())
    val anniversaries: StateFlow<List<NativeAnniversary>> = _anniversaries.asStateFlow()
    private val _anniversaryOccurrences = MutableStateFlow<Map<String, NativeAnniversaryOccurrence>>(emptyMap())
    val anniversaryOccurrences: StateFlow<Map<String, NativeAnniversaryOccurrence>> = _anniversaryOccurrences.asStateFlow()
    private val _preferences = MutableStateFlow<NativeSchedulePreferences?>(null)
    val preferences: StateFlow<NativeSchedulePreferences?> = _preferences.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    // Preferred calendar, then the built-in work calendar, then the first one available.
    val defaultCalendar: NativeCalendar?
        get() {
            // Recomputed on every read from the current flow values, so collectors of calendars or
            // preferences are not notified when it changes.
            val defaultID = _preferences.value?.defaultCalendarID
            return _calendars.value.firstOrNull { it.id == defaultID }
                ?: _calendars.value.firstOrNull { it.id == "cal-work-default" }
                ?: _calendars.value.firstOrNull()
        }
    /**
     * Emptied in clearSession together with the flows, so nothing recorded under one session
     * survives into the next.
     */
    private val materializedMonths = mutableSetOf<String>()

    fun clearMessage() { _message.value = null }
    fun setMessage(text: String?) { _message.value = text }

    /**
     * Returns false without touching state when there is no store or nothing stored. A 401 wipes
     * the session, but any other TdlError returns false and keeps the token. Errors that are not
     * TdlError propagate to the caller.
     */
    suspend fun restoreSession(): Boolean {
        val stored = sessionStore?.read() ?: return false
        token = stored
        return try {
            readSchedule()
            true
        } catch (error: TdlError) {
            if (error.status == 401) clearSession()
            false
        }
    }

    private suspend fun clearSession() {
        sessionStore?.clear()
        token = null
        _profile.value = null
        _tasks.value = emptyList()
        _summaries.value = emptyList()
        _calendars.value = emptyList()
        _anniversaries.value = emptyList()
        _anniversaryOccurrences.value = emptyMap()
        _preferences.value = null
        materializedMonths.clear()
    }

    suspend fun logOut() {
        // With no token, nothing is sent and the message is left as it is.
        val currentToken = token ?: run {
            clearSession()
            return
        }
        // runCatching swallows any failure of the logout request, so local state is always cleared
        // afterwards.
        runCatching { api.send("v1/logout", "POST", currentToken) { _ -> } }
        clearSession()
        _message.value = null
    }

    suspend fun requestCode(phone: String, purpose: String): Boolean = guard {
        val body = api.bodyOf("phone" to phone, "purpose" to purpose)
        // Passes null as the token because no session is needed to request a code.
        val ok = api.send("v1/challenges", "POST", null, body, ::parseOk)
        if (ok.ok) _message.value = "验证码请求已提交，请以手机实际收到的短信为准。"
        ok.ok
    } ?: false

    /*
     * Turns account actions into POST requests on api and keeps the resulting login state.
     * Registration and both login paths parse a session and hand it to onSession, which keeps the
     * token, stores it in sessionStore when present, publishes the profile, clears the message and
     * reloads the schedule. Password reset only publishes a message. Every public call runs inside
     * guard, and a null from guard becomes false.
     */
    suspend fun register(phone: String, code: String, account: String, password: String): Boolean = guard {
        val body = api.bodyOf("phone" to phone, "code" to code, "account" to account, "password" to password)
        // onSession is reached only after send and parseSession both return normally.
        val session = api.send("v1/register", "POST", body = body) { parseSession(it) }
        onSession(session)
        true
    } ?: false

    suspend fun loginWithPassword(account: String, password: String): Boolean = guard {
        val body = api.bodyOf("account" to account, "password" to password)
        val session = api.send("v1/login/password", "POST", body = body) { parseSession(it) }
        onSession(session)
        true
    } ?: false

    suspend fun loginWithCode(phone: String, code: String): Boolean = guard {
        val body = api.bodyOf("phone" to phone, "code" to code)
        val session = api.send("v1/login/code", "POST", body = body) { parseSession(it) }
        onSession(session)
        true
    } ?: false

    suspend fun resetPassword(phone: String, code: String, password: String): Boolean = guard {
        val body = api.bodyOf("phone" to phone, "code" to code, "password" to password)
        val result = api.send("v1/password/reset", "POST", body = body) { parseOk(it) }
        // Reset never calls onSession, so token and profile are left unchanged, and the message is
        // set only when the reply reports ok.
        if (result.ok) {
            _message.value = "\u5bc6\u7801\u5df2\u91cd\u8bbe\uff0c\u8bf7\u7528\u539f\u8d26\u53f7\u548c\u65b0\u5bc6\u7801\u767b\u5f55\u3002\u5176\u4ed6\u8bbe\u5907\u9700\u8981\u91cd\u65b0\u767b\u5f55\u3002"
        }
        result.ok
    } ?: false

    // Keeps the new session, publishes its profile and reloads the schedule.
    private suspend fun onSession(session: LabSession) {
        token = session.token
        sessionStore?.store(session.token)
        _profile.value = session.profile
        _message.value = null
        readScheduleLocked()
    }

    /**
     * onSession calls readScheduleLocked directly because it already runs inside a guarded login
     * call.
     */
    suspend fun readSchedule(month: String? = null) = guard {
        readScheduleLocked(month)
    }

    /*
     * Keeps a client-side copy of a lab schedule in state flows, filled from the schedule endpoint one
     * month at a time. readScheduleLocked fetches a month, apply spreads the reply over the flows, and
     * the month key is remembered so prepareMonth does not fetch it again. Each task change sends its
     * request, then re-reads the current month so the flows show the server's state.
     */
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
        calendarID: String?,
        rule: NativeRepeatRule?,
        month: String,
        stopSeries: Boolean = false,
    ): Boolean = guard {
        val fields = mutableMapOf<String, Any?>("version" to task.version)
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

    /*
     * Wraps account and schedule requests to TdlApi. It keeps the session token, profile, summary
     * snapshot and a user-facing message as private state. Each method builds a body with bodyOf,
     * sends it with the current token and parses the reply before updating that state. A null result
     * from guard becomes false.
     */
    /**
     * 保存当日概括。提交时带上当前快照中该天概括的版本号（没有则为 0），
     * 成功后应用服务端返回的快照。
     */
    suspend fun saveSummary(dayKey: String, text: String): Boolean = guard {
        // Summaries are matched by id against dayKey, so a day with no entry submits version 0.
        val version = _summaries.value.firstOrNull { it.id == dayKey }?.version ?: 0
        val body = api.bodyOf("id" to dayKey, "text" to text, "version" to version)
        val snapshot = api.send("v1/schedule/summary", "POST", token, body) { parseTaskList(it) }
        apply(snapshot)
        true
    } ?: false

    /**
     * 修改登录名/密码。账号或新密码留空则不提交该项。成功后用服务端换发的
     * 会话令牌与资料更新本地状态。
     */
    suspend fun updateLogin(account: String, currentPassword: String, newPassword: String): Boolean = guard {
        // currentPassword is always sent; for example, with account "" and newPassword "x" the
        // body carries only currentPassword and newPassword.
        val pairs = buildMap<String, Any> {
            put("currentPassword", currentPassword)
            if (account.isNotEmpty()) put("account", account)
            if (newPassword.isNotEmpty()) put("newPassword", newPassword)
        }.map { it.key to it.value }.toTypedArray()
        val body = api.bodyOf(*pairs)
        val session = api.send("v1/schedule/account", "POST", token, body) { parseSession(it) }
        // The token is replaced before persisting, so later calls use the new session; with a null
        // sessionStore it is kept only in memory.
        token = session.token
        sessionStore?.store(session.token)
        _profile.value = session.profile
        _message.value = "账号信息已更新"
        true
    } ?: false

    /**
     * 发送换绑手机号所需的短信验证码，side 指明验证哪一侧的手机号。
     * 返回服务端是否成功。
     */
    suspend fun sendPhoneChangeCode(newPhone: String, side: String): Boolean = guard {
        val body = api.bodyOf("newPhone" to newPhone, "side" to side)
        val ok = api.send("v1/schedule/phone-change/challenge", "POST", token, body) { parseOk(it) }
        // The method's result is the parsed ok flag, not merely whether the request completed.
        ok.ok
    } ?: false

    /**
     * 用旧手机号 + 新手机号的短信验证码完成换绑。成功后换发会话，更新本地状态：
     * 接管新令牌与资料。
     */
    suspend fun changeBoundPhone(newPhone: String, oldCode: String, newCode: String): Boolean = guard {
        val body = api.bodyOf("newPhone" to newPhone, "oldCode" to oldCode, "newCode" to newCode)
        val session = api.send("v1/schedule/phone-change", "POST", token, body) { parseSession(it) }
        token = session.token
        sessionStore?.store(session.token)
        _profile.value = session.profile
        _message.value = "手机号已更新"
        true
    } ?: false

    /*
     * Wraps schedule server calls for a legacy import and calendar create, update and delete, exposing
     * progress through a busy flag and a text message held in state flows. Import posts the raw bytes
     * as text, reports the receipt counts in the message, clears the cached month set and reloads the
     * schedule. Calendar edits go through saveRecord inside guard and apply the returned snapshot.
     */
    /**
     * Returns the receipt only if sending and reloading both succeed; any failure sets the message
     * and returns null.
     */
    suspend fun importLegacy(bytes: ByteArray): NativeImportReceipt? {
        var receipt: NativeImportReceipt? = null
        try {
            _busy.value = true
            val imported = api.send(
                "v1/schedule/import",
                "POST",
                token,
                bytes.decodeToString()
            ) { text -> api.json.decodeFromString(NativeImportReceipt.serializer(), text) }
            // Imported records may fall into any month, so every cached month must be reloaded.
            materializedMonths.clear()
            _message.value = "已导入 ${imported.tasks} 项安排、${imported.summaries} 条总结、${imported.calendars} 个日历分类、${imported.anniversaries} 个纪念日；跳过 ${imported.skipped} 条已有记录。"
            readScheduleLocked()
            receipt = imported
        } catch (e: TdlError) {
            _message.value = e.detail
        } catch (e: Exception) {
            _message.value = "暂时无法连接，请稍后重试。"
        } finally {
            // Runs on success and failure, so busy never stays true.
            _busy.value = false
        }
        return receipt
    }

    /**
     * A null result from guard becomes false.
     */
    suspend fun createCalendar(name: String, color: String): Boolean =
        guard<Boolean> {
            val snapshot = saveRecord("calendar", mapOf("name" to name, "color" to color))
            apply(snapshot)
            true
        } ?: false

    suspend fun updateCalendar(calendar: NativeCalendar, name: String, color: String): Boolean =
        guard<Boolean> {
            val snapshot = saveRecord("calendar", mapOf("id" to calendar.id, "name" to name, "color" to color, "version" to calendar.version))
            apply(snapshot)
            true
        } ?: false

    suspend fun deleteCalendar(calendar: NativeCalendar): Boolean =
        guard<Boolean> {
            // Sends only id and version; remove set to true switches the method to DELETE.
            val snapshot = saveRecord("calendar", mapOf("id" to calendar.id, "version" to calendar.version), true)
            apply(snapshot)
            true
        } ?: false

    /**
     * Kind "calendar" gives path "v1/schedule/calendar"; the map is flattened into pairs for
     * bodyOf, and the response is parsed as a task list.
     */
    private suspend fun saveRecord(kind: String, fields: Map<String, Any?>, remove: Boolean = false): LabTaskList =
        api.send("v1/schedule/$kind", if (remove) "DELETE" else "POST", token, api.bodyOf(*fields.map { it.key to it.value }.toTypedArray())) { parseTaskList(it) }

    /*
     * Turns display-name, preference and anniversary edits into server calls, and caches the profile
     * and preferences in state flows. Each mutation runs inside guard and returns true, and a null
     * guard result becomes false. Record writes pass through saveRecord and then apply, and they carry
     * version numbers taken from cached objects.
     */
    // ───── Display name ──────────────────────────────────────────────

    suspend fun updateDisplayName(name: String): Boolean = guard {
        api.send(
            "v1/schedule/display-name",
            "POST",
            token,
            api.bodyOf("displayName" to name),
        ) { parseProfile(it) }
        // The cache changes only after send returns; with no cached profile it stays null, and
        // both name fields take the new value.
        _profile.value = _profile.value?.copy(displayName = name, customDisplayName = name)
        true
    } ?: false

    // ───── Preferences ───────────────────────────────────────────────

    // Fields left as null keep the currently stored value.
    suspend fun savePreferences(
        defaultCalendarID: String?,
        repeatColor: String?,
        anniversaryColor: String?,
    ): Boolean = guard {
        // Null arguments fall back to this snapshot: with stored defaultCalendarID "c1",
        // savePreferences(null, "red", null) sends "c1" and "red", and with nothing cached the
        // version is 0.
        val current = _preferences.value
        apply(
            saveRecord(
                "preferences",
                mapOf(
                    "version" to (current?.version ?: 0),
                    "defaultCalendarID" to (defaultCalendarID ?: current?.defaultCalendarID),
                    "repeatColor" to (repeatColor ?: current?.repeatColor),
                    "anniversaryColor" to (anniversaryColor ?: current?.anniversaryColor),
                ),
            ),
        )
        true
    } ?: false

    // ───── Anniversaries & occurrences ───────────────────────────────

    suspend fun saveAnniversary(data: Map<String, Any?>): Boolean = guard {
        apply(saveRecord("anniversary", data))
        true
    } ?: false

    suspend fun deleteAnniversary(item: NativeAnniversary): Boolean = guard {
        // Deletion is a save with remove = true that carries only the id and version.
        apply(
            saveRecord(
                "anniversary",
                mapOf("id" to item.id, "version" to item.version),
                remove = true,
            ),
        )
        true
    } ?: false

    suspend fun changeAnniversaryOccurrence(
        task: LabTask,
        map: Map<String, Any?>,
    ): Boolean = guard {
        // The right-hand map wins, so the task's id and version override any same keys in map.
        apply(
            saveRecord(
                "anniversary-occurrence",
                map + mapOf("id" to task.id, "version" to task.version),
            ),
        )
        true
    } ?: false

    /*
     * Keeps a cached task list plus busy and message state flows, and runs every server call through
     * guard so calls are serialized by one mutex. Account calls send a request through api, decode the
     * reply with a parse helper, and clear the session on success. The query methods read the cached
     * list without locking and count only visible daily plans.
     */
    /**
     * Returns false when the server reports not-ok, leaving the session intact; the elvis also
     * turns guard's null on error into false.
     */
    suspend fun deleteAccount(password: String): Boolean = guard {
        val ok = api.send("v1/schedule/account/delete", "POST", token, api.bodyOf("currentPassword" to password), ::parseOk)
        if (!ok.ok) return@guard false
        clearSession()
        _message.value = "账号已删除。"
        ok.ok
    } ?: false

    // 在互斥锁内执行请求并维护 busy 状态；失败时写入提示消息并返回 null。
    private suspend fun <T> guard(block: suspend () -> T): T? {
        _busy.value = true
        return try {
            mutex.withLock { block() }
        } catch (error: TdlError) {
            // A 401 clears the session; a 409 calls readScheduleLocked, and any failure there is
            // swallowed so the error's detail still becomes the message.
            if (error.status == 401) clearSession()
            if (error.status == 409) runCatching { readScheduleLocked() }
            _message.value = error.detail
            null
        } catch (_: Exception) {
            _message.value = "暂时无法连接，请稍后重试。"
            null
        } finally {
            _busy.value = false
        }
    }

    /**
     * Each parser decodes the raw body with api.json, so a malformed body throws inside guard and
     * reaches the generic-error branch.
     */
    private fun parseOk(body: String) = api.json.decodeFromString(LabOk.serializer(), body)

    private fun parseSession(body: String) = api.json.decodeFromString(LabSession.serializer(), body)

    private fun parseProfile(body: String) = api.json.decodeFromString(LabProfile.serializer(), body)

    private fun parseTaskList(body: String) = api.json.decodeFromString(LabTaskList.serializer(), body)

    private fun parseTaskReply(body: String) = api.json.decodeFromString(LabTaskReply.serializer(), body)

    private fun parseTask(body: String) = api.json.decodeFromString(LabTask.serializer(), body)

    fun tasksOn(date: LocalDate): List<LabTask> {
        val key = date.toString()
        // 只看可见的日计划。
        return _tasks.value.filter { it.day == key && it.hidden != true && it.scope == PlanScope.DAILY }
    }

    /** 未完成项与总数；只计入可见的日计划（与 tasksOn 一致）。 */
    fun badgeCount(date: LocalDate): Pair<Int, Int> {
        val list = tasksOn(date)
        // With three visible tasks of which one is done, this yields (2, 3).
        return list.count { !it.done } to list.size
    }

    /** 整月任务汇总（未完成数, 总数）；只计入可见的日计划。 */
    fun monthCounts(month: YearMonth): Map<LocalDate, Pair<Int, Int>> {
        // YearMonth prints as yyyy-MM, a prefix of the yyyy-MM-dd day strings; days that fail to
        // parse group under null and mapNotNull drops them.
        val prefix = month.toString()
        return _tasks.value
            .filter { it.day.startsWith(prefix) && it.hidden != true && it.scope == PlanScope.DAILY }
            .groupBy { runCatching { LocalDate.parse(it.day) }.getOrNull() }
            .mapNotNull { (date, list) ->
                date?.let { it to (list.count { t -> !t.done } to list.size) }
            }
            .toMap()
    }
}

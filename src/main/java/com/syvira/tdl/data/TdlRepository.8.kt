/*
 * Keeps a cached task list plus busy and message state flows, and runs every server call through
 * guard so calls are serialized by one mutex. Account calls send a request through api, decode the
 * reply with a parse helper, and clear the session on success. The query methods read the cached
 * list without locking and count only visible daily plans.
 */
package com.syvira.tdl.data

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TdlRepository(
    private val api: TdlApi = TdlApi(),
    private val store: TdlSessionStore = TdlSessionStore(),
) {
    private var token: String? = null
    private val mutex = Mutex()
    private val _tasks = MutableStateFlow<List<LabTask>>(emptyList())
    private val _busy = MutableStateFlow(false)
    private val _message = MutableStateFlow("")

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

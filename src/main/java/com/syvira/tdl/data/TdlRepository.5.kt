/*
 * Wraps account and schedule requests to TdlApi. It keeps the session token, profile, summary
 * snapshot and a user-facing message as private state. Each method builds a body with bodyOf,
 * sends it with the current token and parses the reply before updating that state. A null result
 * from guard becomes false.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.flow.MutableStateFlow

class TdlRepository(
    private val api: TdlApi,
    private val sessionStore: SessionStore?,
) {

    /**
     * Starts null and is passed to every send as is; calls that return a session replace it.
     */
    private var token: String? = null

    private val _profile = MutableStateFlow<LabProfile?>(null)

    private val _summaries = MutableStateFlow<List<NativeSummary>>(emptyList())

    private val _message = MutableStateFlow<String?>(null)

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

}

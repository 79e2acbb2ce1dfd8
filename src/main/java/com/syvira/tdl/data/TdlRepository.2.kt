/*
 * Turns account actions into POST requests on api and keeps the resulting login state.
 * Registration and both login paths parse a session and hand it to onSession, which keeps the
 * token, stores it in sessionStore when present, publishes the profile, clears the message and
 * reloads the schedule. Password reset only publishes a message. Every public call runs inside
 * guard, and a null from guard becomes false.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.flow.MutableStateFlow

class TdlRepository(private val api: TdlApi, private val sessionStore: SessionStore?) {

    private val _profile = MutableStateFlow<LabProfile?>(null)
    private val _message = MutableStateFlow<String?>(null)
    /**
     * Held only in memory; when sessionStore is null, nothing else keeps the token.
     */
    private var token: String? = null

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

}

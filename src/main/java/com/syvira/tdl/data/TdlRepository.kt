/*
 * Holds a signed-in session's data as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. A token restored from the optional SessionStore is
 * reused by readSchedule to fill the flows; logOut and a 401 during restore wipe them together.
 * The busy and message flows carry UI status and are left alone when the session is cleared.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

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

}

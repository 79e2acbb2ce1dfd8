/*
 * Turns display-name, preference and anniversary edits into server calls, and caches the profile
 * and preferences in state flows. Each mutation runs inside guard and returns true, and a null
 * guard result becomes false. Record writes pass through saveRecord and then apply, and they carry
 * version numbers taken from cached objects.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.flow.MutableStateFlow

class TdlRepository(
    private val api: TdlApi,
) {
    private var token: String? = null

    private val _profile = MutableStateFlow<LabProfile?>(null)

    private val _preferences = MutableStateFlow<NativeSchedulePreferences?>(null)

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
        _profile.value = _profile.value?.copy(displayName = name, profileName = name)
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
}

/*
 * Wraps schedule server calls for a legacy import and calendar create, update and delete, exposing
 * progress through a busy flag and a text message held in state flows. Import posts the raw bytes
 * as text, reports the receipt counts in the message, clears the cached month set and reloads the
 * schedule. Calendar edits go through saveRecord inside guard and apply the returned snapshot.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.flow.MutableStateFlow

class TdlRepository(
    private val api: TdlApi = TdlApi()
) {
    /**
     * Passed unchanged to every api.send call.
     */
    private var token: String? = null

    private val _busy = MutableStateFlow(false)

    private val _message = MutableStateFlow("")

    /**
     * Month keys already loaded; import empties it so every month reloads.
     */
    private val materializedMonths = mutableSetOf<String>()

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
}

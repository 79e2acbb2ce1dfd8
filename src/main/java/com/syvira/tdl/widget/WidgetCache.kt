/*
 * Caches a widget's auth token and one day's task list in a preferences DataStore, reading the
 * current value once per call. Tasks are flattened into newline-separated rows so the snapshot
 * fits in one string preference; snapshot returns null until a day is saved.
 */
package com.syvira.tdl.widget

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object WidgetCache {
    private val TOKEN = stringPreferencesKey("token")
    private val DAY = stringPreferencesKey("day")
    private val TASKS = stringPreferencesKey("tasks")

    suspend fun token(context: Context): String? = context.widgetStore.data.first()[TOKEN]

    suspend fun saveToken(context: Context, token: String?) {
        // Passing null removes the key, so token() then returns null.
        context.widgetStore.edit { if (token == null) it.remove(TOKEN) else it[TOKEN] = token }
    }

    suspend fun snapshot(context: Context): Snapshot? {
        val prefs = context.widgetStore.data.first()
        val day = prefs[DAY] ?: return null
        val raw = prefs[TASKS] ?: return Snapshot(day, emptyList())
        // One row per line: "done|id|version|title"; the title keeps any further '|'.
        val rows = raw.split("\n").filter { it.isNotBlank() }.mapNotNull { row ->
            val parts = row.split("|", limit = 4)
            // Rows with fewer than four fields are dropped, and a non-numeric version reads as 0.
            if (parts.size < 4) null
            else Row(parts[0] == "1", parts[1], parts[2].toIntOrNull() ?: 0, parts[3])
        }
        return Snapshot(day, rows)
    }

    suspend fun saveSnapshot(context: Context, day: String, rows: List<Row>) {
        context.widgetStore.edit { prefs ->
            prefs[DAY] = day
            // An empty list stores an empty string, which snapshot reads back as no rows.
            prefs[TASKS] = rows.joinToString("\n") { "${if (it.done) 1 else 0}|${it.id}|${it.version}|${it.title}" }
        }
    }

    data class Row(val done: Boolean, val id: String, val version: Int, val title: String)
    data class Snapshot(val day: String, val rows: List<Row>)
}

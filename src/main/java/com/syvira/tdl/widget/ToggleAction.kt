/*
 * Flips a task's done state from a widget tap. It reads the id, version and current done flag from
 * the action parameters and sends a PATCH with the opposite flag. On success it patches the cached
 * snapshot row, then redraws every TodayWidget.
 */
package com.syvira.tdl.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import com.syvira.tdl.data.TdlApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[IdKey] ?: return
        // A missing or non-numeric version falls back to 0; done falls back to false unless it is
        // exactly "true" or "false".
        val version = parameters[VersionKey]?.toIntOrNull() ?: 0
        val done = parameters[DoneKey]?.toBooleanStrictOrNull() ?: false
        val token = WidgetCache.token(context) ?: return
        val api = TdlApi()
        val update = withContext(Dispatchers.IO) {
            runCatching {
                api.send("v1/tasks/$id", "PATCH", token, api.bodyOf("version" to version, "done" to !done)) { it }
            }
        }
        if (update.isSuccess) {
            // The cached row gets the inverted flag and version + 1, so version 3 becomes 4, which
            // the next tap then sends.
            WidgetCache.snapshot(context)?.let { snapshot ->
                WidgetCache.saveSnapshot(
                    context,
                    snapshot.day,
                    snapshot.rows.map { if (it.id == id) it.copy(done = !done, version = version + 1) else it }
                )
            }
        }
        TodayWidget().updateAll(context)
    }

    companion object {
        val IdKey: ActionParameters.Key<String> = ActionParameters.Key("id")
        val VersionKey: ActionParameters.Key<String> = ActionParameters.Key("version")
        val DoneKey: ActionParameters.Key<String> = ActionParameters.Key("done")
    }
}

/*
 * Renders a home-screen widget from locally cached data: provideGlance reads a login token and a
 * snapshot of today's rows from WidgetCache, then composes WidgetBody from those two values. The
 * body shows a header with a count badge, then either a message or up to six tappable rows. Each
 * row passes its id, version and done flag to ToggleAction through action parameters, so the
 * callback gets the row's state as it was when drawn.
 */
package com.syvira.tdl.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.syvira.tdl.ui.theme.TdlColors
import java.time.LocalDate

/** Home-screen widget listing today's plan; tapping a row toggles it. */
class TodayWidget : GlanceAppWidget() {

    /**
     * Token and snapshot are read once per call, before provideContent, so the composed body shows
     * those values until the widget is provided again.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Only whether the token is null matters here; it becomes the loggedIn flag.
        val token = WidgetCache.token(context)
        val snapshot = WidgetCache.snapshot(context)
        val today = LocalDate.now().toString()

        // A snapshot saved on an earlier day is not today's plan, so it shows as none.
        provideContent { WidgetBody(token != null, snapshot?.takeIf { it.day == today }) }
    }

    /**
     * A missing token takes priority over the snapshot in the body, yet the header badge still
     * shows whenever a snapshot exists.
     */
    @Composable
    private fun WidgetBody(loggedIn: Boolean, snapshot: WidgetCache.Snapshot?) {
        // The colors are built again on each composition; done rows use gray and muted, open rows
        // use idle and ink.
        val ink = ColorProvider(TdlColors.SelectionInk)
        val muted = ColorProvider(Color(0xFF6B7079))
        val rose = ColorProvider(TdlColors.BadgeRed)
        val gray = ColorProvider(TdlColors.BadgeGray)
        val bg = ColorProvider(TdlColors.PageLight)
        val white = ColorProvider(Color.White)
        val idle = ColorProvider(Color(0xFFD8DCE0))

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(bg)
                .padding(14.dp),
        ) {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                Text(
                    "今日安排", style = TextStyle(
                        color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                )
                Spacer(GlanceModifier.defaultWeight())
                if (snapshot != null) {
                    // Example: three rows with one done give remaining 2 and a rose badge of "2".
                    // With all three done, remaining is 0 and the gray badge shows "3".
                    val remaining = snapshot.rows.count { !it.done }
                    val total = snapshot.rows.size
                    // Show open items, or the total once everything is done
                    val badge = if (remaining > 0) remaining else total
                    // An empty snapshot shows no badge at all.
                    if (total > 0) Text(
                        "$badge",
                        modifier = GlanceModifier
                            .background(if (remaining > 0) rose else gray)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = TextStyle(color = white, fontSize = 11.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
            Spacer(GlanceModifier.height(8.dp))

            when {
                // This branch is checked first, so a cached snapshot is never listed while logged
                // out.
                !loggedIn -> Text(
                    "打开不拖日程登录后查看",
                    style = TextStyle(color = muted, fontSize = 12.sp),
                )
                // A null snapshot and an empty row list both show the same no-plans message.
                snapshot == null || snapshot.rows.isEmpty() -> Text(
                    "今天还没有安排",
                    style = TextStyle(color = muted, fontSize = 12.sp),
                )
                else -> snapshot.rows.take(6).forEach { row ->
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .clickable(
                                actionRunCallback<ToggleAction>(
                                    actionParametersOf(
                                        ToggleAction.IdKey to row.id,
                                        ToggleAction.VersionKey to row.version.toString(),
                                        ToggleAction.DoneKey to row.done.toString(),
                                    )
                                )
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 14dp filled square acts as the checkbox. Its color is the only part
                        // besides the title that reflects done.
                        Spacer(
                            GlanceModifier
                                .size(14.dp)
                                .background(if (row.done) gray else idle)
                        )
                        Spacer(GlanceModifier.width(8.dp))
                        // With maxLines = 1, long titles are cut to a single line so each row
                        // keeps the same height.
                        Text(
                            row.title,
                            style = TextStyle(
                                color = if (row.done) muted else ink,
                                fontSize = 12.sp,
                                textDecoration = if (row.done) TextDecoration.LineThrough
                                else TextDecoration.None,
                            ),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

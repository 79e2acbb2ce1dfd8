/*
 * Jobs 30 and 31: the home-screen widget drawn from WidgetCache as a launcher draws it, and a row
 * tap that toggles the task on the server and in the cache.
 */
package com.syvira.tdl

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import com.syvira.tdl.widget.TodayWidget
import com.syvira.tdl.widget.ToggleAction
import com.syvira.tdl.widget.WidgetCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @OptIn(ExperimentalGlanceApi::class)
    private fun widgetTexts() = runBlocking { texts(TodayWidget().compose(context).apply(context, FrameLayout(context))) }

    private fun cachedRow(title: String) = runBlocking { WidgetCache.snapshot(context)?.rows?.firstOrNull { it.title == title } }

    private fun signInWithTask(title: String): String {
        val account = signIn()
        viewModel.addTask(title)
        rule.waitUntil(10_000) { rule.waitForIdle(); cachedRow(title) != null }
        return account
    }

    @Test
    fun widgetListsTodayOrAsksToSignIn() {
        assertTrue("打开不拖日程登录后查看" in widgetTexts())
        signInWithTask("晨跑")
        assertTrue("晨跑" in widgetTexts())
    }

    @Test
    fun rowTapTogglesTaskOnServerAndInCache() {
        val account = signInWithTask("喝水")
        val row = cachedRow("喝水")!!
        val parameters = actionParametersOf(ToggleAction.IdKey to row.id, ToggleAction.VersionKey to row.version.toString(), ToggleAction.DoneKey to row.done.toString())
        runBlocking { ToggleAction().onAction(context, object : GlanceId {}, parameters) }
        assertTrue(schedule(account).tasks.single { it.title == "喝水" }.done)
        assertTrue(cachedRow("喝水")!!.done)
    }
}

/*
 * The home-screen widget driven as a launcher drives it: placed and drawn by an
 * update broadcast from WidgetCache, and a tap on a drawn row that toggles the task on the server
 * and in the cache.
 */
package com.syvira.tdl

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.syvira.tdl.widget.TodayWidgetReceiver
import com.syvira.tdl.widget.WidgetCache
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val receiver get() = ComponentName(context, TodayWidgetReceiver::class.java)

    // Android starts each run in a new process and creates the manifest's providers, which start
    // WorkManager. Robolectric creates none and keeps a sandbox's statics, so the last test's
    // WorkManager is forgotten and the providers are created here.
    @Before
    fun startProcess() {
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun row(id: Int, text: String) = widgets.getViewFor(id)?.let(::views).orEmpty().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    // Glance runs the widget's session on the main looper, so the wait moves the looper's clock on.
    private fun waitForRow(id: Int, text: String) = rule.waitUntil(10_000) { idleFor(100); row(id, text) != null }

    private fun cachedRow(title: String) = runBlocking { WidgetCache.snapshot(context)?.rows?.firstOrNull { it.title == title } }

    // A launcher binds the widget's id to the receiver and asks it to draw, as it does on placing it.
    private fun update(id: Int): Int {
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = receiver })
        widgets.bindAppWidgetId(id, receiver)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    private fun signInWithTask(title: String): String {
        val account = signIn()
        viewModel.addTask(title)
        rule.waitUntil(10_000) { rule.waitForIdle(); cachedRow(title) != null }
        return account
    }

    @Test
    fun widgetListsTodayOrAsksToSignIn() {
        waitForRow(update(1), "打开不拖日程登录后查看")
        signInWithTask("晨跑")
        waitForRow(update(2), "晨跑")
        // The next day, before the app has saved that day's rows, yesterday's are not today's plan.
        runBlocking { WidgetCache.saveSnapshot(context, "${LocalDate.now().minusDays(1)}", WidgetCache.snapshot(context)!!.rows) }
        waitForRow(update(4), "今天还没有安排")
    }

    @Test
    fun rowTapTogglesTaskOnServerAndInCache() {
        val account = signInWithTask("喝水")
        val id = update(3)
        waitForRow(id, "喝水")
        views(widgets.getViewFor(id)).last { it.hasOnClickListeners() }.performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); cachedRow("喝水")!!.done }
        assertTrue(schedule(account).tasks.single { it.title == "喝水" }.done)
    }
}

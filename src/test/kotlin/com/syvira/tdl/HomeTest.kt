/*
 * Home: the plans with the date strip and month grid, adding, toggling, renaming and
 * deleting tasks, the task settings sheet, the summary, refresh, the screenshot and the messages,
 * each checked on the screen and in the stand-in's data.
 */
package com.syvira.tdl

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.syvira.tdl.data.LabSession
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeRepeatRule
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.data.TdlApi
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The tests run on a 1000dp-tall screen configuration.
 */
@Config(qualifiers = "h1000dp")
class HomeTest : AppTest() {
    private val today = LocalDate.now()

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * index picks among nodes that share a description. In addAToMonthWeekAndDailyPlans, "添加"
     * index 0, 1 and 2 map to the month, week and daily plans.
     */
    private fun tap(description: String, index: Int = 0) = rule.onAllNodes(hasContentDescription(description))[index].performClick()
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * Waits until no node shows the text at all.
     */
    private fun gone(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun task(title: String) = viewModel.tasks.value.firstOrNull { it.title == title }
    private fun serverTask(account: String, title: String) = schedule(account).tasks.firstOrNull { it.title == title }
    /**
     * dayOfWeek runs from 1 for Monday to 7 for Sunday, so Monday picks "一" at index 0 and Sunday
     * picks "日". A tile must show both the day number and "周" with that character.
     */
    private fun dayTile(day: LocalDate) = hasText("${day.dayOfMonth}") and hasText("周" + "一二三四五六日"[day.dayOfWeek.value - 1])

    /**
     * Adds through the view model, waits for the title on screen, and returns the view model's
     * copy with its id and version.
     */
    private fun added(title: String, scope: PlanScope = PlanScope.DAILY): LabTask {
        viewModel.addTask(title, scope)
        waitForText(title)
        return task(title)!!
    }

    /**
     * Opens the task dialog, then its "更多设置" entry, and waits until the settings sheet is shown.
     */
    private fun openSettings(title: String) {
        click(title)
        click("更多设置")
        waitForText("事项设置")
    }

    // A call to the stand-in made elsewhere, under a session of its own.
    private fun elsewhere(account: String, path: String, method: String, vararg body: Pair<String, Any?>) = runBlocking {
        // Each call logs in afresh with the default password, so its token is separate from the
        // app's session.
        TdlApi().run {
            val login = bodyOf("account" to account, "password" to "secret1")
            // Only the token is taken from the login reply. The second send returns the raw
            // response body.
            val token = send("v1/login/password", "POST", body = login) { json.decodeFromString(LabSession.serializer(), it).token }
            send(path, method, token, bodyOf(*body)) { it }
        }
    }

    @Test fun plansAndDateStripFollowTheSelectedDay() {
        val account = signIn()
        added("月度复盘", PlanScope.MONTH)
        added("周会", PlanScope.WEEK)
        added("买菜")
        waitForText("1/1")
        // Sunday steps back to Saturday, and any other day steps forward one day, so the other day
        // stays in the same Monday-to-Sunday week. The week task stays visible while the daily
        // task disappears.
        val other = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.minusDays(1) else today.plusDays(1)
        rule.onNode(dayTile(other)).performClick()
        waitForText("${other.monthValue}月${other.dayOfMonth}日")
        gone("买菜")
        waitForText("周会")
        assertEquals(other, viewModel.selectedDate.value)
        // A month task's day is the year-month prefix of today's ISO date, so "2024-05-17" becomes
        // "2024-05". Week and daily tasks keep the full date.
        assertEquals(
            setOf(Triple("月度复盘", PlanScope.MONTH, today.toString().take(7)), Triple("周会", PlanScope.WEEK, "$today"), Triple("买菜", PlanScope.DAILY, "$today")),
            schedule(account).tasks.map { Triple(it.title, it.scope, it.day) }.toSet()
        )
    }

    @Test fun monthGridShowsBadgesAndPicksADay() {
        val account = signIn()
        added("体检")
        tap("月视图")
        // The weekday label disappearing shows that the strip has been replaced by the month grid.
        gone("周一")
        waitForText("1/1")
        // Using the 15th, or the 16th when today is the 15th, always picks a day other than today.
        val day = today.withDayOfMonth(if (today.dayOfMonth == 15) 16 else 15)
        click("${day.dayOfMonth}")
        waitForText("周一")
        waitForText("${day.monthValue}月${day.dayOfMonth}日")
        // Choosing a day selects it and closes the month grid.
        assertEquals(day to false, viewModel.selectedDate.value to viewModel.showCalendar.value)
        // Picking a day in the grid does not move the task, which stays on today's date.
        assertEquals("$today", serverTask(account, "体检")!!.day)
    }

    @Test fun addToMonthWeekAndDailyPlans() {
        val account = signIn()
        listOf("读完一本书", "跑步三次", "交水费").forEachIndexed { i, title ->
            tap("添加", i)
            type("事项", title)
            click("添加")
            waitForText(title)
        }
        assertEquals(
            mapOf("读完一本书" to PlanScope.MONTH, "跑步三次" to PlanScope.WEEK, "交水费" to PlanScope.DAILY),
            schedule(account).tasks.associate { it.title to it.scope }
        )
    }

    /**
     * Tapping the "未完成" mark toggles the task. Its description then becomes "完成", and the open
     * count drops from 1 to 0.
     */
    @Test fun toggleDoneUpdatesCountsAndServer() {
        val account = signIn()
        added("倒垃圾")
        waitForText("未完成 1")
        tap("未完成")
        waitFor { rule.onAllNodes(hasContentDescription("完成")).fetchSemanticsNodes().isNotEmpty() }
        waitForText("未完成 0")
        waitForText("0/1")
        assertTrue(serverTask(account, "倒垃圾")!!.done)
    }

    @Test fun renameThenDeleteATask() {
        val account = signIn()
        added("写周报")
        click("写周报")
        // The name field is cleared before typing, because input is appended.
        rule.onNode(hasText("名称") and hasSetTextAction()).run { performTextClearance(); performTextInput("写月报") }
        click("保存")
        waitForText("写月报")
        gone("写周报")
        assertEquals(listOf("写月报"), schedule(account).tasks.map { it.title })
        click("写月报")
        click("删除")
        gone("写月报")
        assertTrue(schedule(account).tasks.isEmpty())
    }

    @Test fun settingsSheetSetsCalendarVisibilityRepeatAndDeletes() {
        val account = signIn()
        // The calendar is created through a separate session, and the view model must list it
        // before the task can be assigned to it.
        elsewhere(account, "v1/schedule/calendar", "POST", "name" to "生活", "color" to "#34C759")
        added("练琴")
        val life = viewModel.calendars.value.single { it.name == "生活" }.id
        openSettings("练琴")
        click("选择日历分类")
        click("生活")
        waitFor { task("练琴")?.calendarID == life }
        openSettings("练琴")
        click("循环设置")
        click("按天 循环")
        click("每隔 2 天")
        waitFor { task("练琴")?.recurrence != null }
        openSettings("练琴")
        click("截图中显示")
        waitForText("已隐藏")
        // Calendar, hidden flag and a daily repeat every two days are all checked on the server
        // copy together.
        serverTask(account, "练琴")!!.run { assertEquals(Triple(life, true, NativeRepeatRule("daily", 2)), Triple(calendarID, hidden, recurrence)) }
        openSettings("练琴")
        click("取消循环")
        // Cancelling the repeat ends the series and removes the recurrence on the server.
        waitFor { task("练琴")?.seriesActive == false }
        assertEquals(null, serverTask(account, "练琴")!!.recurrence)
        openSettings("练琴")
        click("删除事项")
        click("删除")
        gone("练琴")
        assertTrue(schedule(account).tasks.isEmpty())
    }

    @Test fun repeatShowsOnTheFirstOfNextMonth() {
        signIn()
        added("吃维生素")
        openSettings("吃维生素")
        click("循环设置")
        click("按天 循环")
        click("每隔 1 天")
        waitFor { task("吃维生素")?.recurrence != null }
        val first = today.plusMonths(1).withDayOfMonth(1)
        val strip = rule.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("周", substring = true) and hasClickAction()))
        // Steps at most seven days per tap, scrolling the strip to each tile first. From the 28th
        // of a 30-day month, the step to the 5th is capped at the 1st, and the loop ends there.
        while (viewModel.selectedDate.value != first) {
            val next = minOf(viewModel.selectedDate.value.plusDays(7), first)
            strip.performScrollToNode(dayTile(next))
            rule.onNode(dayTile(next)).performClick()
            waitForText("${next.monthValue}月${next.dayOfMonth}日")
        }
        waitForText("吃维生素")
    }

    /**
     * An anniversary shows as a task on today's date. Hiding and deleting it are recorded on its
     * occurrence, not as tasks.
     */
    @Test fun anniversaryTaskChangesGoToItsOccurrence() {
        val account = signIn()
        elsewhere(account, "v1/schedule/anniversary", "POST", "version" to 0, "name" to "结婚纪念日", "month" to today.monthValue, "day" to today.dayOfMonth)
        viewModel.refresh()
        waitForText("结婚纪念日")
        openSettings("结婚纪念日")
        // The anniversary's settings sheet offers no calendar picker.
        assertTrue(rule.onAllNodes(hasText("选择日历分类")).fetchSemanticsNodes().isEmpty())
        click("截图中显示")
        waitForText("已隐藏")
        assertEquals(true, schedule(account).anniversaryOccurrences!!.single().hidden)
        openSettings("结婚纪念日")
        click("删除事项")
        click("删除")
        gone("结婚纪念日")
        assertEquals(true, schedule(account).anniversaryOccurrences!!.single().deleted)
        assertTrue(schedule(account).tasks.isEmpty())
    }

    /**
     * The second input comes 300ms after the first. Nothing is saved 400ms after it, but the text
     * is saved 700ms after it, so each edit restarts the save delay.
     */
    @Test fun summaryIsSavedAfterThePause() {
        val account = signIn()
        rule.onNode(hasSetTextAction()).performTextInput("今天")
        idleFor(300)
        rule.onNode(hasSetTextAction()).performTextInput("很好")
        idleFor(400)
        assertTrue(schedule(account).summaries!!.isEmpty())
        idleFor(300)
        waitFor { schedule(account).summaries!!.singleOrNull()?.text == "今天很好" }
        waitFor { viewModel.summaries.value.singleOrNull()?.text == "今天很好" }
    }

    @Test fun pullToRefreshShowsChangesMadeElsewhere() {
        val account = signIn()
        elsewhere(account, "v1/tasks", "POST", "day" to "$today", "title" to "别处添加", "scope" to "daily")
        assertEquals(null, task("别处添加"))
        // A swipe down on the first scrollable node triggers the pull to refresh.
        rule.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        waitForText("别处添加")
        idleFor(400)
        // After idling, the view model's tasks must equal the server's list exactly.
        assertEquals(schedule(account).tasks, viewModel.tasks.value)
    }

    /**
     * Native graphics makes the captured PNG hold real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun screenshotIsSavedToTheGallery() {
        signIn()
        listOf(PlanScope.MONTH, PlanScope.WEEK, PlanScope.DAILY).forEach { scope -> (1..2).forEach { added("拍照留念$scope$it", scope) } }
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val png = ByteArrayOutputStream()
        shadowOf(resolver).setNextDatabaseIdForInserts(0)
        // The PNG bytes the app writes to the gallery item with id 1 are captured in png.
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        tap("截图")
        waitForText("截图已保存到相册")
        val insert = shadowOf(resolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The month and day are not zero-padded, so 7 May 2024 gives "不拖日程-2024-5-7.png".
        assertEquals("不拖日程-${today.year}-${today.monthValue}-${today.dayOfMonth}.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // Rows holding ink, as bands: the date, then each section's heading, divider and two items,
        // all above a blank bottom edge.
        val image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        // A row counts as inked when any pixel in it is not pure white.
        val inked = (0 until image.height).map { y -> (0 until image.width).any { x -> image.getPixel(x, y) != Color.WHITE } }
        // A band starts at an inked row whose previous row is blank. The expected count is 1 date
        // band plus 3 sections × 4 bands, which is 13.
        assertEquals(13, inked.indices.count { inked[it] && (it == 0 || !inked[it - 1]) })
        assertEquals(false, inked.last())
    }

    /**
     * The task is renamed elsewhere, so the app's toggle carries a stale version. The refusal
     * shows a message and rereads the data, and the new title appears.
     */
    @Test fun serverMessageShowsAndIsDismissed() {
        val account = signIn()
        val stale = added("交房租")
        elsewhere(account, "v1/tasks/${stale.id}", "PATCH", "version" to stale.version, "title" to "交电费")
        tap("未完成")
        waitForText("该内容已在别处修改，请刷新后重试")
        waitForText("交电费")
        click("知道了")
        gone("该内容已在别处修改，请刷新后重试")
        assertEquals(null, viewModel.message.value)
        // The refused toggle leaves the server task undone.
        assertEquals(false, serverTask(account, "交电费")!!.done)
    }

    @Test fun endedTrialLeavesHomeReadOnly() {
        val account = signIn()
        added("试用内")
        // Moves the stub's clock 31 days ahead, so its trial has ended when the profile is reread.
        stub.now = { System.currentTimeMillis() + 31L * 86_400_000 }
        try {
            viewModel.refresh()
            waitFor { viewModel.profile.value?.canEdit == false }
            rule.waitForIdle()
            // Read-only Home shows no "添加" buttons, and a toggle only shows the trial message.
            assertTrue(rule.onAllNodes(hasContentDescription("添加")).fetchSemanticsNodes().isEmpty())
            tap("未完成")
            waitForText("试用已结束")
            assertEquals(false, serverTask(account, "试用内")!!.done)
        } finally {
            // The stub is shared by all tests in this JVM through AppTest's companion, so its real
            // clock is put back even if the test fails.
            stub.now = System::currentTimeMillis
        }
    }
}

/*
 * The seven-month calendar with lunar labels and each day's tasks, its year-month
 * picker, and search over task titles and summaries; a tap selects the day and goes back to Home.
 */
package com.syvira.tdl

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.syvira.tdl.data.LunarCalendar
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarSearchTest : AppTest() {
    private val today = LocalDate.now()
    private val otherDay = if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1)

    // The header's month is the one clickable text of that form; the list's month titles are not.
    private fun header(year: Int, month: Int) = rule.onNode(hasText("${year}年${month}月") and hasClickAction())

    private fun addTaskOn(day: LocalDate, title: String) {
        viewModel.selectDate(day)
        viewModel.addTask(title)
        rule.waitUntil(10_000) { viewModel.tasks.value.any { it.title == title } }
        viewModel.selectDate(today)
    }

    @Test
    fun calendarShowsLunarDaysAndTasksAndSelectsADay() {
        signIn()
        addTaskOn(otherDay, "体检")
        rule.onNodeWithContentDescription("月历").performClick()
        waitForText(LunarCalendar.dayLabel(today))
        header(today.year, today.monthValue).assertIsDisplayed()
        rule.onNodeWithText("体检").assertIsDisplayed()
        // A touch on a day cell is lost under Robolectric, so the cell's own click action is run.
        rule.onNodeWithText("体检").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("今日安排")
        assertEquals(otherDay, viewModel.selectedDate.value)

        rule.onNodeWithContentDescription("月历").performClick()
        rule.onNode(hasText("年", substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText("${today.year - 2}年").performClick()
        rule.onNodeWithText("5 月").performClick()
        header(today.year - 2, 5).assertIsDisplayed()
    }

    @Test
    fun searchFindsTasksAndSummariesGroupedByDay() {
        signIn()
        addTaskOn(otherDay, "季度周报")
        viewModel.saveSummary(otherDay.toString(), "周报写完了")
        idleFor(700)
        rule.waitUntil(10_000) { viewModel.summaries.value.isNotEmpty() }
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("周报")
        waitForText("事项 · 1")
        waitForText("每日总结 · 1")
        rule.onNodeWithText("周报写完了").performClick()
        waitForText("今日安排")
        assertEquals(otherDay, viewModel.selectedDate.value)
    }
}

/*
 * The repository's rules that the screens rest on, against the backend stand-in; LunarCalendar on
 * known dates; anniversary reminders from the view model to a posted notification.
 */
package com.syvira.tdl

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.syvira.tdl.data.LunarCalendar
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.data.ReminderReceiver
import com.syvira.tdl.data.SessionStore
import com.syvira.tdl.data.TdlRepository
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Runs the repository, LunarCalendar and the reminder path against the shared stub, and drives the
 * UI only where a test signs in.
 */
class DataTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Each call builds a separate repository with its own session and fails the test if the
     * password login is refused.
     */
    private fun signedInRepo(account: String) = TdlRepository().also { runBlocking { assertTrue(it.loginWithPassword(account, "secret1")) } }

    /**
     * Two sessions on one account show a version conflict. The first session's rename bumps the
     * task's version, so the second session's copy becomes out of date.
     */
    @Test
    fun staleVersionIsRefusedAndReread() = runBlocking {
        val account = newAccount().also { registerByApi(it) }
        val first = signedInRepo(account)
        val second = signedInRepo(account)
        assertTrue(first.addTask(LocalDate.now().toString(), "初稿", PlanScope.DAILY))
        second.readSchedule()
        val task = second.tasks.value.single()
        assertTrue(first.renameTask(first.tasks.value.single(), "定稿"))
        // The rename sent with the old version is refused, sets a message, and leaves the second
        // repository holding the server's newer title.
        assertFalse(second.renameTask(task, "旧稿"))
        assertTrue(second.message.value!!.isNotEmpty())
        assertEquals("定稿", second.tasks.value.single().title)
    }

    /**
     * A token the stub does not know makes restoreSession clear both the stored token and the
     * profile.
     */
    @Test
    fun unauthorizedRestoreWipesTheSession() = runBlocking {
        val store = SessionStore(context)
        store.store("no-such-token")
        val repo = TdlRepository(sessionStore = store)
        repo.restoreSession()
        assertNull(store.read())
        assertNull(repo.profile.value)
    }

    /**
     * The second save passes null for the default calendar and the anniversary color, so only the
     * repeat color changes.
     */
    @Test
    fun savePreferencesKeepsStoredValuesForNulls() = runBlocking {
        val repo = signedInRepo(newAccount().also { registerByApi(it) })
        assertTrue(repo.savePreferences("cal-work-default", "#ca3b38", "#288b52"))
        assertTrue(repo.savePreferences(null, "#0071e3", null))
        val saved = repo.preferences.value!!
        assertEquals(listOf("cal-work-default", "#0071e3", "#288b52"), listOf(saved.defaultCalendarID, saved.repeatColor, saved.anniversaryColor))
    }

    @Test
    fun lunarCalendarOnKnownDates() {
        assertEquals("正月", LunarCalendar.dayLabel(LocalDate.of(2024, 2, 10)))
        assertEquals("初二", LunarCalendar.dayLabel(LocalDate.of(2024, 2, 11)))
        assertEquals("廿一", LunarCalendar.dayLabel(LocalDate.of(2024, 3, 1)))
        // From 2024-03-01, the next lunar first month, first day is 2025-01-29. That is 365 − 31 =
        // 334 days away and 2025 − 2000 = 25 years after the start year.
        val newYear = LunarCalendar.nextOccurrence(2000, 1, 1, true, null, LocalDate.of(2024, 3, 1))!!
        assertEquals(LocalDate.of(2025, 1, 29), newYear.date)
        assertEquals(334, newYear.daysLeft)
        assertEquals(25, newYear.elapsedYears)
        // Without a start year, a solar Feb 29 next falls in 2028, skipping 2025 to 2027, and
        // elapsedYears stays null.
        val leapDay = LunarCalendar.nextOccurrence(null, 2, 29, false, LocalDate.of(2025, 1, 1), LocalDate.of(2024, 3, 1))!!
        assertEquals(LocalDate.of(2028, 2, 29), leapDay.date)
        assertNull(leapDay.elapsedYears)
    }

    /**
     * The anniversary falls ten days out, with advances 0 and 3 days, so each occurrence gives two
     * alarms.
     */
    @Test
    fun anniversaryRemindersFireNotifications() {
        signIn()
        val due = LocalDate.now().plusDays(10)
        viewModel.saveAnniversary(mapOf("id" to null, "version" to 0, "name" to "结婚纪念日", "calendar" to "solar", "month" to due.monthValue, "day" to due.dayOfMonth, "advances" to listOf(0, 3), "visible" to true, "startDate" to LocalDate.now().toString()))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // waitForIdle inside the condition lets the save and the alarm scheduling finish before
        // the alarms are counted.
        rule.waitUntil(10_000) { rule.waitForIdle(); alarms.scheduledAlarms.size == 4 }
        val times = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
        // Every reminder fires at 09:00 local time on its day.
        val nine = { d: LocalDate -> LocalDateTime.of(d, LocalTime.of(9, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        // 401 days ahead also reach next year's occurrence.
        assertEquals(listOf(due.minusDays(3), due, due.plusYears(1).minusDays(3), due.plusYears(1)).map(nine), times)
        // The earliest alarm's saved intent is delivered straight to ReminderReceiver, the same as
        // if the alarm had fired.
        val intent = shadowOf(alarms.scheduledAlarms.minBy { it.triggerAtTime }.operation).savedIntent
        ReminderReceiver().onReceive(context, intent)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("结婚纪念日", posted.extras.getString("android.text"))
        // Deleting the anniversary must cancel all four alarms.
        viewModel.deleteAnniversary(viewModel.anniversaries.value.single())
        rule.waitUntil(10_000) { rule.waitForIdle(); alarms.scheduledAlarms.isEmpty() }
    }
}

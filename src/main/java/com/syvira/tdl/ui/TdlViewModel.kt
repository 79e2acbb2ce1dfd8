/*
 * Backs the planner screens by re-exposing the repository's state flows and keeping a little UI
 * state of its own: the selected date and the calendar toggle. Each user action is forwarded to
 * the repository in a viewModelScope coroutine, and results come back through optional Boolean
 * callbacks. At start-up, init restores the session and then clears the restoring flag. It also
 * reschedules anniversary reminders on every list emission and refreshes the home-screen widget
 * whenever the profile or the selected day's tasks change. The widget gets today's rows and the
 * session token through syncWidget.
 */
package com.syvira.tdl.ui

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.syvira.tdl.data.CaptureSaver
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeAnniversary
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeRepeatRule
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.data.ReminderScheduler
import com.syvira.tdl.data.SessionStore
import com.syvira.tdl.data.TdlRepository
import com.syvira.tdl.widget.TodayWidget
import com.syvira.tdl.widget.WidgetCache
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * When sessionStoreRef is null, syncWidget returns at once, so the widget cache is never written.
 */
class TdlViewModel(
    val repo: TdlRepository,
    private val sessionStoreRef: SessionStore? = null,
    private val appContext: Context
) : ViewModel() {
    val profile = repo.profile
    val tasks = repo.tasks
    val calendars = repo.calendars
    val anniversaries = repo.anniversaries
    val summaries = repo.summaries
    val preferences = repo.preferences
    val busy = repo.busy
    val message = repo.message

    /**
     * Starts true so the UI can wait for restoreSession; it only turns false after that call
     * returns.
     */
    private val _restoring = MutableStateFlow(true)
    val restoring = _restoring.asStateFlow()

    /**
     * Captured when the ViewModel is built; logOut resets it to the current day.
     */
    private val _selectedDate = MutableStateFlow(LocalDate.now())
    val selectedDate = _selectedDate.asStateFlow()

    private val _showCalendar = MutableStateFlow(false)
    val showCalendar = _showCalendar.asStateFlow()

    /**
     * Holds each day's pending debounced summary save so the next call for that day can cancel it.
     */
    private val summaryJobs = mutableMapOf<String, Job>()

    /**
     * Keeps tasks whose day key equals the selected date's ISO string and whose hidden flag is not
     * true, so null counts as visible. Month tasks use a seven-character key and never match here.
     * Rows are sorted by scope order first, then undone before done, because false sorts before
     * true.
     */
    val dayTasks = combine(repo.tasks, _selectedDate) { tasks, selected ->
        tasks.asSequence()
            .filter { it.day == selected.toString() && it.hidden != true }
            .sortedWith(compareBy({ scopeOrder(it.scope) }, { it.done }))
            .toList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        viewModelScope.launch {
            // The widget sync runs after restore, so the token it reads matches the restored
            // profile.
            repo.restoreSession()
            _restoring.value = false
            // Push the restored sign-in state and a fresh snapshot to the
            // home-screen widget.
            syncWidget()
        }

        viewModelScope.launch {
            // Each emission passes the whole anniversary list, so reminders are rescheduled in
            // full every time.
            repo.anniversaries.collect { list ->
                scheduleAnniversaryReminders(appContext, list)
            }
        }

        // Keep the home-screen widget in sync whenever the signed-in
        // profile or the visible task list changes.
        viewModelScope.launch {
            // Pairing the profile with the whole task list and dropping equal pairs means a sync
            // only happens on a real change, whichever day is selected; syncWidget writes today's
            // rows.
            combine(profile, tasks) { user, rows -> user to rows }
                .distinctUntilChanged()
                .collect { syncWidget() }
        }
    }

    fun badgeFor(date: LocalDate) = repo.badgeCount(date)

    /** Badge counts for each date of the given month. */
    fun monthBadges(month: YearMonth): Map<LocalDate, Pair<Int, Int>> = repo.monthCounts(month)

    fun selectDate(date: LocalDate) { _selectedDate.value = date }
    fun toggleCalendarView() { _showCalendar.value = !_showCalendar.value }
    fun setCalendarView(show: Boolean) { _showCalendar.value = show }
    fun clearMessage() = repo.clearMessage()

    // Delegate auth methods
    fun requestCode(phone: String, purpose: String, onResult: (Boolean) -> Unit = {}) {
        // onResult receives the repository's Boolean on the coroutine once the call finishes; the
        // default callback does nothing.
        viewModelScope.launch { onResult(repo.requestCode(phone, purpose)) }
    }
    fun register(phone: String, code: String, account: String, password: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.register(phone, code, account, password)) }
    }
    fun loginWithPassword(account: String, password: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.loginWithPassword(account, password)) }
    }
    fun loginWithCode(phone: String, code: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.loginWithCode(phone, code)) }
    }
    fun resetPassword(phone: String, code: String, password: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.resetPassword(phone, code, password)) }
    }

    // Task CRUD
    fun addTask(title: String, scope: PlanScope = PlanScope.DAILY) {
        // Daily and week tasks are keyed by the full selected date, while month tasks keep only
        // the first seven characters, the year and month part of the ISO string.
        val day = when (scope) {
            PlanScope.DAILY -> _selectedDate.value.toString()
            PlanScope.WEEK -> _selectedDate.value.toString()
            PlanScope.MONTH -> _selectedDate.value.toString().substring(0, 7)
        }
        viewModelScope.launch { repo.addTask(day, title, scope) }
    }
    fun toggleDone(task: LabTask) { viewModelScope.launch { repo.toggleDone(task) } }
    fun renameTask(task: LabTask, title: String) { viewModelScope.launch { repo.renameTask(task, title) } }
    fun deleteTask(task: LabTask) { viewModelScope.launch { repo.deleteTask(task) } }

    // Summary (debounced)
    fun saveSummary(dayKey: String, text: String) {
        // Every call cancels the previous wait for the same day, so only text followed by 650 ms
        // without another call for that day reaches the repository.
        summaryJobs[dayKey]?.cancel()
        summaryJobs[dayKey] = viewModelScope.launch {
            delay(650)
            repo.saveSummary(dayKey, text)
        }
    }

    // Settings
    fun saveTaskSettings(task: LabTask, hidden: Boolean, calendarID: String?, rule: NativeRepeatRule?, month: String) {
        viewModelScope.launch { repo.saveTaskSettings(task, hidden, calendarID, rule, month) }
    }
    fun stopRecurrence(task: LabTask, month: String) {
        // Passes a null rule plus the trailing true flag and keeps the task's calendar and hidden
        // state, with null hidden saved as false.
        viewModelScope.launch { repo.saveTaskSettings(task, task.hidden ?: false, task.calendarID, null, month, true) }
    }
    fun createCalendar(name: String, color: String) { viewModelScope.launch { repo.createCalendar(name, color) } }
    fun updateCalendar(calendar: NativeCalendar, name: String, color: String) { viewModelScope.launch { repo.updateCalendar(calendar, name, color) } }
    fun deleteCalendar(calendar: NativeCalendar) { viewModelScope.launch { repo.deleteCalendar(calendar) } }
    fun savePreferences(defaultCalendarID: String?, repeatColor: String?, anniversaryColor: String?) { viewModelScope.launch { repo.savePreferences(defaultCalendarID, repeatColor, anniversaryColor) } }
    fun saveAnniversary(data: Map<String, Any?>) { viewModelScope.launch { repo.saveAnniversary(data) } }
    fun deleteAnniversary(item: NativeAnniversary) { viewModelScope.launch { repo.deleteAnniversary(item) } }
    fun updateLogin(account: String, current: String, newPassword: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.updateLogin(account, current, newPassword)) }
    }

    fun sendPhoneChangeCode(newPhone: String, side: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.sendPhoneChangeCode(newPhone, side)) }
    }
    fun changeBoundPhone(newPhone: String, oldCode: String, newCode: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.changeBoundPhone(newPhone, oldCode, newCode)) }
    }

    // Import legacy
    fun importLegacy(bytes: ByteArray, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // Success is judged only by the repository returning a non-null value.
            val ok = repo.importLegacy(bytes) != null
            onResult(ok)
        }
    }

    // Refresh
    fun refresh(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // The finally block runs onDone even when readSchedule throws, after a 320 ms pause.
            try { repo.readSchedule() } finally { delay(320); onDone() }
        }
    }

    // Screenshot capture
    fun requestCapture() {
        viewModelScope.launch {
            val day = _selectedDate.value
            val month = YearMonth.from(day)
            val monthPlan = tasks.value.filter { it.scope == PlanScope.MONTH && it.hidden != true && it.day.startsWith(month.toString()) }
            // dayOfWeek runs from 1 for Monday to 7 for Sunday, so the week spans Monday to
            // Sunday. For a Thursday (4), three days are subtracted.
            val weekStart = day.minusDays((day.dayOfWeek.value - 1).toLong())
            val weekEnd = weekStart.plusDays(6)
            // Week tasks whose day key fails to parse are dropped; both ends of the week are
            // inclusive.
            val weekPlan = tasks.value.filter { it.scope == PlanScope.WEEK && it.hidden != true && runCatching { LocalDate.parse(it.day) }.getOrNull()?.let { d -> !d.isBefore(weekStart) && !d.isAfter(weekEnd) } == true }
            // Only daily tasks for the selected date appear here, with unfinished ones first.
            val dayPlan = tasks.value.filter { it.scope == PlanScope.DAILY && it.hidden != true && it.day == day.toString() }.sortedBy { it.done }
            // The heading date is not zero-padded, and each list is numbered from 1. The summary
            // is the one whose id equals the selected date, or null.
            val plan = CaptureSaver.Plan(
                "${day.year}/${day.monthValue}/${day.dayOfMonth}",
                "本月计划",
                monthPlan.mapIndexed { i, t -> i + 1 to t.title },
                "本周计划",
                weekPlan.mapIndexed { i, t -> i + 1 to t.title },
                "今日安排",
                dayPlan.mapIndexed { i, t -> i + 1 to t.title },
                repo.summaries.value.firstOrNull { it.id == day.toString() }?.text
            )
            // Either outcome is reported through the repository's message flow.
            when (val result = CaptureSaver.save(appContext, plan)) {
                is CaptureSaver.Result.Success -> repo.setMessage("截图已保存到相册")
                is CaptureSaver.Result.Failure -> repo.setMessage(result.message)
            }
        }
    }

    // Log out
    fun logOut() {
        viewModelScope.launch {
            // Local UI state is reset only after the repository logout completes.
            repo.logOut()
            _selectedDate.value = LocalDate.now()
            _showCalendar.value = false
        }
    }

    fun updateDisplayName(name: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.updateDisplayName(name)) }
    }
    fun deleteAccount(password: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch { onResult(repo.deleteAccount(password)) }
    }

    fun loadMonth(month: String) {
        viewModelScope.launch { repo.prepareMonth(month) }
    }

    /**
     * The token is read only while a profile exists, so a signed-out state saves null. Rows use
     * today rather than the selected date, with the same filter and ordering as dayTasks, and
     * carry id and version for each task.
     */
    private suspend fun syncWidget() {
        val store = sessionStoreRef ?: return
        val token = if (profile.value == null) null else store.read()
        WidgetCache.saveToken(appContext, token)
        val today = LocalDate.now().toString()
        val rows = tasks.value
            .asSequence()
            .filter { it.day == today && it.hidden != true }
            .sortedWith(compareBy<LabTask>({ scopeOrder(it.scope) }, { it.done }))
            .map { WidgetCache.Row(it.done, it.id, it.version, it.title) }
            .toList()
        WidgetCache.saveSnapshot(appContext, today, rows)
        // Failures while refreshing widget instances are swallowed, so a sync never throws from
        // here.
        runCatching { todayWidgetInstance.updateAll(appContext) }
    }

    private fun scheduleAnniversaryReminders(context: Context, items: List<NativeAnniversary>) = ReminderScheduler.refresh(context, items)

    // Builds a new TodayWidget on every call.
    private val todayWidgetInstance: TodayWidget get() = TodayWidget()

    companion object {
        /**
         * Lower numbers sort first: month, then week, then daily.
         */
        private fun scopeOrder(scope: PlanScope): Int = when (scope) {
            PlanScope.MONTH -> 0
            PlanScope.WEEK -> 1
            PlanScope.DAILY -> 2
        }

        /**
         * The repository is built from the same session store that syncWidget reads, and the
         * application context is passed instead of the caller's context.
         */
        fun factory(sessionStore: SessionStore, context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    TdlViewModel(TdlRepository(sessionStore = sessionStore), sessionStore, context.applicationContext) as T
            }
    }
}

/*
 * Home: the header with the day's counts and five actions, the month, week and daily plan cards
 * (the daily one with the date strip or the month grid), the day's summary, and the add, task and
 * task settings dialogs. Pull to refresh reloads the schedule; messages show in a snackbar.
 */
@file:JvmName("HomeScreenUi")

package com.syvira.tdl.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.sheet.TaskSettingsSheet
import com.syvira.tdl.ui.sheet.parseHexToArgb
import com.syvira.tdl.ui.theme.TdlColors
import com.syvira.tdl.ui.theme.TdlDimens
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

// The whole task list, provided so the date strip re-reads its badges when tasks change.
private val LocalTasks = compositionLocalOf { emptyList<LabTask>() }
/**
 * Weekday characters from Monday, indexed by dayOfWeek.value - 1: Monday (1) maps to index 0 and
 * Sunday (7) to index 6.
 */
private const val WEEKDAYS = "一二三四五六日"

/**
 * The text and icon colour follows the system dark theme: the paper colour when dark, the ink
 * colour when light.
 */
@Composable
private fun ink() = if (isSystemInDarkTheme()) TdlColors.SelectionPaper else TdlColors.SelectionInk

/**
 * Calendars, profile, preferences, summaries and selected stay as State objects rather than
 * delegated values, so they are handed to the plan and summary item composables as they are.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun HomeScreen(viewModel: TdlViewModel, onSettings: () -> Unit, onCalendar: () -> Unit, onSearch: () -> Unit) {
    val tasks by viewModel.tasks.collectAsState()
    val calendars = viewModel.calendars.collectAsState()
    val profile = viewModel.profile.collectAsState()
    val preferences = viewModel.preferences.collectAsState()
    val summaries = viewModel.summaries.collectAsState()
    val selected = viewModel.selectedDate.collectAsState()
    val showCalendar by viewModel.showCalendar.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    // Holds which plan's add dialog is open, or null when none is. The daily card sets it here,
    // and it is also passed to the month and week items.
    val adding = remember { mutableStateOf<PlanScope?>(null) }
    val settings = remember { mutableStateOf<LabTask?>(null) }
    // Holds the task whose settings sheet is open. Only the edit dialog's more-settings choice
    // sets it.
    var sheet by remember { mutableStateOf<LabTask?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on the view model, so recomposition keeps the same selection callback.
    val select = remember(viewModel) { HomeScreenSelectDate(viewModel) }
    val day = selected.value
    val month = YearMonth.from(day)
    // Monday and Sunday of the selected day's week, as ISO strings. For a Wednesday (dayOfWeek 3)
    // on the 15th, monday is 15 minus 2, the 13th, and sunday is 15 minus (3 - 7), the 19th.
    val monday = day.minusDays(day.dayOfWeek.value - 1L).toString()
    val sunday = day.minusDays(day.dayOfWeek.value - 7L).toString()
    // Task days are compared as ISO strings. Month rows are those whose day starts with the
    // yyyy-MM prefix. Week rows use string order, which matches date order for ISO dates.
    val monthRows = tasks.filter { it.scope == PlanScope.MONTH && it.day.startsWith(month.toString()) }
    val weekRows = tasks.filter { it.scope == PlanScope.WEEK && it.day >= monday && it.day <= sunday }
    // Daily rows for the selected day, with undone rows first because false sorts before true. The
    // sort is stable, so each group keeps its incoming order.
    val dayRows = tasks.filter { it.scope == PlanScope.DAILY && it.day == day.toString() }.sortedBy { it.done }
    // The header's open and total counts come from the view model's badge for the selected day.
    val (open, total) = viewModel.badgeFor(day)
    // A generated anniversary task lives as an occurrence of its anniversary.
    val delete = { task: LabTask ->
        if (!task.isGeneratedAnniversary) viewModel.deleteTask(task)
        else scope.launch { viewModel.repo.changeAnniversaryOccurrence(task, mapOf("deleted" to true)) }
    }
    // Runs on first composition and again whenever the displayed month changes. Picking another
    // day in the same month does not reload.
    LaunchedEffect(month) { viewModel.loadMonth(month.toString()) }
    // showSnackbar suspends until the snackbar is dismissed or acted on, and only then is the
    // message cleared. A different message arriving meanwhile restarts the effect and cancels the
    // snackbar being shown.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it, actionLabel = "知道了"); viewModel.clearMessage() } }

    Box(Modifier.fillMaxSize().background(if (isSystemInDarkTheme()) TdlColors.PageDark else TdlColors.PageLight)) {
        Column {
            // Passing !busy disables only the capture button (see HomeActions). The other four
            // stay usable while busy.
            HomeScreenKt.HomeActions(
                open, total, !busy, onSettings, onCalendar, onSearch, viewModel::requestCapture, viewModel::toggleCalendarView,
                currentComposer, 0
            )
            // A pull sets refreshing, and the refresh's completion callback clears it, which hides
            // the indicator.
            PullToRefreshBox(refreshing, { refreshing = true; viewModel.refresh { refreshing = false } }) {
                // Providing the task list lets DateStrip key its cached badge counts on it, so
                // badges update when tasks change.
                CompositionLocalProvider(LocalTasks provides tasks) {
                    LazyColumn(
                        Modifier.fillMaxSize(), contentPadding = PaddingValues(TdlDimens.SideInset.dp),
                        verticalArrangement = Arrangement.spacedBy(TdlDimens.CardSpacing.dp)
                    ) {
                        item(content = HomeScreenMonthItem(monthRows, viewModel, calendars, profile, preferences, adding, settings) as @Composable LazyItemScope.() -> Unit)
                        item(content = HomeScreenWeekItem(weekRows, viewModel, calendars, profile, preferences, adding, settings) as @Composable LazyItemScope.() -> Unit)
                        item {
                            // In calendar view the daily card shows the month grid where the date
                            // strip would be. Picking a day there selects it and then calls
                            // setCalendarView(false).
                            if (!showCalendar) PlanCardItem(dayRows, viewModel, calendars, profile, preferences, adding, settings, selected)
                            else PlanCard(
                                PlanScope.DAILY, dayRows, calendars.value, profile.value?.canEdit == true, preferences.value?.repeatColor,
                                { adding.value = PlanScope.DAILY }, viewModel::toggleDone, { settings.value = it },
                                { MonthGrid(day, viewModel.monthBadges(month)) { select(it); viewModel.setCalendarView(false) } }, day
                            )
                        }
                        item { SummaryCardItem(viewModel, selected, summaries, profile) }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The title's remember sits inside this let, so its state is dropped whenever adding goes null
    // and every new dialog starts empty. Confirming closes the dialog at once, without waiting for
    // addTask.
    adding.value?.let { target ->
        var title by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding.value = null },
            confirmButton = { TextButton({ viewModel.addTask(title, target); adding.value = null }, enabled = title.isNotBlank()) { Text("添加") } },
            dismissButton = { TextButton({ adding.value = null }) { Text("取消") } },
            title = { Text(planTitle(target)) },
            text = { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("事项") }, singleLine = true) },
        )
    }
    // The edit dialog reports a title to rename the task, or null for more settings, which opens
    // the sheet for the same task. Both paths, and delete, close the dialog first.
    settings.value?.let { task ->
        HomeScreenKt.TaskDialog(task, { settings.value = null }, { title: String? ->
            settings.value = null
            if (title == null) sheet = task else viewModel.renameTask(task, title)
        }, { settings.value = null; delete(task) }, currentComposer, 0)
    }
    // For a generated anniversary, only the hidden flag is sent, as a change to its occurrence.
    // Other tasks save hidden, calendar and rule together with monthKey, the first day of the
    // displayed month in yyyy-MM-01 form.
    sheet?.let { task ->
        val anniversary = task.isGeneratedAnniversary
        val monthKey = month.atDay(1).toString()
        TaskSettingsSheet(
            task, calendars.value, anniversary, onDismiss = { sheet = null },
            onSave = { hidden, calendarID, rule ->
                if (anniversary) scope.launch { viewModel.repo.changeAnniversaryOccurrence(task, mapOf("hidden" to hidden)) }
                else viewModel.saveTaskSettings(task, hidden, calendarID, rule, monthKey)
            },
            onStopRecurrence = { viewModel.stopRecurrence(task, monthKey) },
            onDelete = { sheet = null; delete(task) },
        )
    }
}

/**
 * Each plan scope maps to the heading shown on its card and in its add dialog.
 */
private fun planTitle(scope: PlanScope) = when (scope) {
    PlanScope.MONTH -> "本月计划"
    PlanScope.WEEK -> "本周计划"
    PlanScope.DAILY -> "今日安排"
}

/**
 * The header shows the open and total counts on the left, with the open count in red when it is
 * above zero, and five icon buttons on the right.
 */
@NonRestartableComposable
@Composable
internal fun HomeActions(
    open: Int, total: Int, enabled: Boolean, onSettings: () -> Unit, onCalendar: () -> Unit, onSearch: () -> Unit,
    onCapture: () -> Unit, onMonth: () -> Unit,
) {
    val ink = ink()
    Row(Modifier.fillMaxWidth().padding(horizontal = TdlDimens.SideInset.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("未完成 $open", fontSize = TdlDimens.HeaderButtonSize.sp, fontWeight = FontWeight.Bold, color = if (open > 0) TdlColors.BadgeRed else ink)
            Text("共 $total 项", fontSize = TdlDimens.TaskNumberSize.sp, color = TdlColors.BadgeGray)
        }
        // Each button is enabled when enabled || label != "截图". So the enabled flag can disable
        // only the capture button, and the other four are always enabled.
        listOf(
            Triple(Icons.Outlined.Settings, "设置", onSettings), Triple(Icons.Outlined.CalendarMonth, "月历", onCalendar),
            Triple(Icons.Outlined.Search, "搜索", onSearch), Triple(Icons.Outlined.PhotoCamera, "截图", onCapture),
            Triple(Icons.Outlined.GridView, "月视图", onMonth),
        ).forEach { (icon, label, action) ->
            IconButton(action, Modifier.size(TdlDimens.HeaderButtonWidth.dp, TdlDimens.HeaderButtonHeight.dp), enabled || label != "截图") {
                Icon(icon, label, tint = ink)
            }
        }
    }
}

/**
 * The rounded card surface shared by the plan and summary cards. Because it is inline, the content
 * runs directly in this Column's scope.
 */
@Composable
private inline fun Panel(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(TdlDimens.SummaryRadius.dp))
        .background(if (isSystemInDarkTheme()) TdlColors.CardDark else TdlColors.CardLight).padding(TdlDimens.SummaryPadding.dp),
    verticalArrangement = Arrangement.spacedBy(TdlDimens.PlanCardInnerSpacing.dp), content = content
)

/**
 * Rows are drawn in the order given, so any sorting happens at the caller. The date heading and
 * the strip appear only when the caller passes them, which the home screen does for the daily
 * card.
 */
@NonRestartableComposable
@Composable
fun PlanCard(
    scope: PlanScope, rows: List<LabTask>, calendars: List<NativeCalendar>, canEdit: Boolean, repeatColor: String?,
    onAdd: () -> Unit, onToggle: (LabTask) -> Unit, onEdit: (LabTask) -> Unit,
    dateStrip: (@Composable () -> Unit)? = null, selectedDate: LocalDate? = null,
) = Panel {
    val ink = ink()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(planTitle(scope), Modifier.weight(1f), ink, TdlDimens.PlanTitleSize.sp, fontWeight = FontWeight.Bold)
        selectedDate?.let { Text("${it.monthValue}月${it.dayOfMonth}日 周${WEEKDAYS[it.dayOfWeek.value - 1]}", color = TdlColors.BadgeGray, fontSize = TdlDimens.TaskNumberSize.sp) }
        // The add button shows only when editing is allowed.
        if (canEdit) IconButton(onAdd, Modifier.size(TdlDimens.TaskActionWidth.dp)) { Icon(Icons.Outlined.Add, "添加", tint = TdlColors.AccentBlue) }
    }
    dateStrip?.invoke()
    rows.forEachIndexed { i, task ->
        val repeating = task.recurrence != null || task.occurrence == true
        // The tint is chosen in this order: the repeat colour for a repeating task when one is
        // set, then the colour of the task's calendar, then the accent blue. A non-repeating task
        // whose calendarID matches no calendar ends up blue.
        val tint = repeatColor?.takeIf { repeating }?.let { Color(parseHexToArgb(it)) }
            ?: calendars.firstOrNull { it.id == task.calendarID }?.let { Color(it.argb) } ?: TdlColors.AccentBlue
        Row(
            Modifier.fillMaxWidth().heightIn(min = TdlDimens.TaskRowMinHeight.dp).clickable { onEdit(task) },
            Arrangement.spacedBy(TdlDimens.TaskRowSpacing.dp), Alignment.CenterVertically
        ) {
            // Numbers are 1-based positions in rows, so they shift when the order changes.
            Text("${i + 1}", Modifier.width(TdlDimens.TaskNumberWidth.dp), tint, TdlDimens.TaskNumberSize.sp)
            Text(
                task.title, Modifier.weight(1f), if (task.done) TdlColors.BadgeGray else ink, TdlDimens.TaskTextSize.sp,
                textDecoration = if (task.done) TextDecoration.LineThrough else null
            )
            if (task.hidden == true) Text("已隐藏", color = TdlColors.BadgeGray, fontSize = TdlDimens.TaskNumberSize.sp)
            // The check circle has its own click target, separate from the row's edit click, and
            // reports the done state to accessibility services.
            Box(
                Modifier.size(TdlDimens.TaskActionWidth.dp).clickable { onToggle(task) }
                    .semantics { contentDescription = if (task.done) "完成" else "未完成" },
                contentAlignment = Alignment.Center
            ) {
                // The ring always uses the tint and is filled with it only when the task is done.
                Box(
                    Modifier.size(TdlDimens.CheckCircleSize.dp).border(TdlDimens.CheckCircleStroke.dp, tint, CircleShape)
                        .background(if (task.done) tint else Color.Transparent, CircleShape)
                )
            }
        }
    }
}

/**
 * A selected tile swaps colours: its background takes the normal text colour and its text the
 * opposite one. The line below shows open/total only when total is above zero, in red when any are
 * open. For example, (2, 5) shows a red 2/5, (0, 3) a gray 0/3, and (0, 0) or null shows nothing.
 */
@Composable
private fun DayTile(date: LocalDate, selected: Boolean, counts: Pair<Int, Int>?, weekday: Boolean, onClick: () -> Unit) {
    val dark = isSystemInDarkTheme()
    val on = if (dark) TdlColors.SelectionPaper else TdlColors.SelectionInk
    val ink = if (selected) (if (dark) TdlColors.SelectionInk else TdlColors.SelectionPaper) else on
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            Modifier.size(TdlDimens.DateTileWidth.dp, TdlDimens.DateTileHeight.dp).clip(RoundedCornerShape(TdlDimens.DateTileRadius.dp))
                .background(if (selected) on else if (dark) TdlColors.TileIdleDark else TdlColors.TileIdleLight).clickable(onClick = onClick),
            Arrangement.Center, Alignment.CenterHorizontally
        ) {
            if (weekday) Text("周${WEEKDAYS[date.dayOfWeek.value - 1]}", color = ink, fontSize = TdlDimens.DateTileWeekdaySize.sp)
            Text("${date.dayOfMonth}", color = ink, fontSize = TdlDimens.DateTileNumberSize.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            counts?.takeIf { it.second > 0 }?.let { "${it.first}/${it.second}" } ?: "",
            color = if ((counts?.first ?: 0) > 0) TdlColors.BadgeRed else TdlColors.BadgeGray, fontSize = TdlDimens.DateTileWeekdaySize.sp
        )
    }
}

@Composable
fun DateStrip(date: LocalDate, onSelect: (LocalDate) -> Unit, badge: (LocalDate) -> Pair<Int, Int>) {
    // Fifteen days centred on date, seven on each side, rebuilt only when date changes.
    val days = remember(date) { (-7L..7L).map { date.plusDays(it) } }
    // The counts are recomputed when date or the provided task list changes. The badge lambda is
    // not a key, so a new lambda alone does not recompute them.
    val counts = remember(date, LocalTasks.current) { days.map(badge) }
    // The initial index 4 is consulted only when the state is first created. It makes the row open
    // at the day three days before date.
    @Suppress("UNCHECKED_CAST")
    LazyRow(state = rememberLazyListState(4), horizontalArrangement = Arrangement.spacedBy(TdlDimens.DateTileSpacing.dp)) {
        items(
            days.size, DateStripItemsKey({ d: LocalDate -> d.toString() }, days) as (Int) -> Any,
            DateStripItemsContentType(DateStripItemsDefaultKey.INSTANCE, days)
        ) { i -> DayTile(days[i], days[i] == date, counts[i], true, HomeScreenDateStripAction(onSelect, days[i])) }
    }
}

/**
 * Leading nulls pad the first week to its weekday. A 30-day month starting on Thursday (value 4)
 * gets 3 blanks, making 33 cells in five rows of seven, with 5 cells in the last row.
 */
@Composable
private fun MonthGrid(date: LocalDate, badges: Map<LocalDate, Pair<Int, Int>>, onSelect: (LocalDate) -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(TdlDimens.DateTileSpacing.dp)
) {
    val first = date.withDayOfMonth(1)
    Row { WEEKDAYS.forEach { Text("$it", Modifier.weight(1f), TdlColors.BadgeGray, TdlDimens.DateTileWeekdaySize.sp, textAlign = TextAlign.Center) } }
    (List(first.dayOfWeek.value - 1) { null } + List(date.lengthOfMonth()) { first.plusDays(it.toLong()) }).chunked(7).forEach { week ->
        Row {
            for (i in 0 until 7) Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Cells past a short last week stay empty through getOrNull. A day missing from
                // badges gets null counts, so its tile shows no count.
                week.getOrNull(i)?.let { d -> DayTile(d, d == date, badges[d], false, HomeScreenDateStripAction(onSelect, d)) }
            }
        }
    }
}

/**
 * The local text resets whenever date or the incoming text changes. Every keystroke also goes
 * straight to onSummary.
 */
@Composable
fun SummaryCard(date: LocalDate, text: String, canEdit: Boolean, onSummary: (String) -> Unit) = Panel {
    var value by remember(date, text) { mutableStateOf(text) }
    Text("今日总结", color = ink(), fontSize = TdlDimens.PlanTitleSize.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value, { value = it; onSummary(it) }, Modifier.fillMaxWidth(), enabled = canEdit,
        placeholder = { Text("写下今天的总结") }, minLines = 3
    )
}

@NonRestartableComposable
@Composable
internal fun TaskDialog(task: LabTask, onDismiss: () -> Unit, onUpdate: (String?) -> Unit, onDelete: () -> Unit) {
    // The title state is keyed on the task, so opening the dialog for another task restarts from
    // that task's title.
    var title by remember(task) { mutableStateOf(task.title) }
    // Save needs a non-blank title, while delete and more settings work even when the field is
    // blank.
    val canSave = title.isNotBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onUpdate(title) }, enabled = canSave) { Text("保存") } },
        dismissButton = {
            Row {
                TextButton(onDelete) { Text("删除", color = TdlColors.BadgeRed) }
                TextButton({ onUpdate(null) }) { Text("更多设置") }
            }
        },
        title = { Text("编辑事项") },
        text = { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true) },
    )
}

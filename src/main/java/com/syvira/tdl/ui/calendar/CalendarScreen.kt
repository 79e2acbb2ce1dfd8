/*
 * Renders a scrolling month calendar of seven months around an anchor month, where each day cell
 * shows its lunar label and the tasks that close on that day. Every month adds one header item and
 * then its week rows to a flat list. The initial index, the pending-scroll target and the header
 * month label all walk the months in that same order, so they must match the LazyColumn layout.
 * Each anchor change loads data through the view model. The first scroll waits until a load has
 * run and the viewer has been measured. Tapping a day selects it and calls onBack, while the
 * picker and today button re-anchor the window and queue a scroll.
 */
package com.syvira.tdl.ui.calendar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.LunarCalendar
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.sheet.YearMonthPickerDialog
import com.syvira.tdl.ui.theme.TdlColors
import com.syvira.tdl.ui.theme.TdlDimens
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Fraction of the viewport height used as the focus line, shared by the header month label and the
 * expand/collapse anchor.
 */
private const val FOCUS_FRACTION = 0.35f
/**
 * Fraction of the measured viewer height by which a week row that the list jumps to is placed below
 * the list's top; for a 2000 px viewer that is 1040 px.
 */
private const val SCROLL_SHIFT_FRACTION = 0.52f

@Composable
fun CalendarScreen(viewModel: TdlViewModel, onBack: () -> Unit) {
    val selected by viewModel.selectedDate.collectAsState()
    val tasks by viewModel.tasks.collectAsState()
    val calendars by viewModel.calendars.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    // The centre of the seven-month window; changing it rebuilds the months list, restarts loading
    // and changes the list indices.
    var anchorMonth by remember { mutableStateOf(YearMonth.from(LocalDate.now())) }
    // Bumped after each anchor's months are requested so the initial-scroll effect can tell that
    // at least one load pass has run.
    var readyCount by remember { mutableIntStateOf(0) }
    // Target date for a one-shot scroll; the effect keyed on it resets it to null afterwards, so
    // setting the same date again still triggers a new scroll.
    var pendingScrollDate by remember { mutableStateOf<LocalDate?>(null) }
    var didInitialScroll by remember { mutableStateOf(false) }
    var viewerHeight by remember { mutableIntStateOf(0) }
    var showYearMonthPicker by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val months = remember(anchorMonth) {
        (-3..3).map { anchorMonth.plusMonths(it.toLong()) }
    }
    // Weeks are Monday-first, so the leading pad is 0 for Monday through 6 for Sunday; a 31-day
    // month starting on Sunday needs (6 + 31 + 6) / 7 = 6 rows, and a 28-day month starting on
    // Monday needs (0 + 28 + 6) / 7 = 4.
    val weeksPerMonth = remember(months) {
        months.associateWith { m ->
            val leadingPad = m.atDay(1).dayOfWeek.value - 1
            (leadingPad + m.lengthOfMonth() + 6) / 7
        }
    }
    // Flat list index of the week row holding today: each earlier month adds its header plus its
    // weeks, then today's month adds its header plus the zero-based week. With three earlier
    // 5-week months and today being the 10th of a month whose 1st is a Wednesday, idx = 18 + 1 +
    // (2 + 9) / 7 = 20. If today's month is not in the window, the loop ends past the last month.
    val todayIndex = remember(months, weeksPerMonth) {
        val today = LocalDate.now()
        var idx = 0
        for (m in months) {
            val weeks = weeksPerMonth[m] ?: 5
            if (m == YearMonth.from(today)) {
                val leading = m.atDay(1).dayOfWeek.value - 1
                val weekOfMonth = (leading + today.dayOfMonth - 1) / 7
                idx += 1 + weekOfMonth
                break
            }
            idx += weeks + 1
        }
        idx
    }
    // The computed index only seeds the first composition; later jumps go through the scroll
    // effects below.
    val listState = rememberLazyListState(todayIndex, 0)

    LaunchedEffect(anchorMonth) {
        // YearMonth.toString gives the ISO year-month form, so each of the seven months is
        // requested once per anchor change.
        months.forEach { viewModel.loadMonth(it.toString()) }
        readyCount += 1
    }
    LaunchedEffect(readyCount, viewerHeight) {
        // Runs at most once, and only after a load pass has been counted and the column has
        // reported a non-zero height; the short delay gives the list a frame to lay out first.
        if (!didInitialScroll && readyCount > 0 && viewerHeight > 0) {
            delay(24)
            // A failed scroll is swallowed, and the flag is still set, so the initial scroll is
            // never retried.
            runCatching {
                listState.scrollToItem(todayIndex, -(viewerHeight * SCROLL_SHIFT_FRACTION).toInt())
            }
            didInitialScroll = true
        }
    }
    // Scrolls to the week row of a pending target date, then clears the target.
    LaunchedEffect(pendingScrollDate) {
        val target = pendingScrollDate ?: return@LaunchedEffect
        // The delay lets the list recompose with a new months window when the same tap also
        // changed anchorMonth. A target whose month is outside the window produces no scroll, but
        // the target is still cleared.
        delay(60)
        var idx = 0
        for (m in months) {
            val weeks = weeksPerMonth[m] ?: 5
            if (m == YearMonth.from(target)) {
                val leading = m.atDay(1).dayOfWeek.value - 1
                val weekOfMonth = (leading + target.dayOfMonth - 1) / 7
                val row = 1 + weekOfMonth
                val targetIdx = idx + row
                runCatching {
                    listState.animateScrollToItem(targetIdx, -(viewerHeight * SCROLL_SHIFT_FRACTION).toInt())
                }
                break
            }
            idx += weeks + 1
        }
        pendingScrollDate = null
    }

    // Header month label tracks the list item nearest the focus line.
    val visibleMonth by remember(listState, months, weeksPerMonth) {
        androidx.compose.runtime.derivedStateOf {
            val items = listState.layoutInfo.visibleItemsInfo
            if (items.isEmpty()) return@derivedStateOf months.first()
            // The visible item whose centre is nearest the focus line decides the month. Each
            // month owns the range from its header index through its last week, for example 0..5
            // for a first month of 5 weeks, and the next month starts at 6. The trailing spacer
            // falls past every range and maps to the last month.
            val center = listState.layoutInfo.viewportSize.height * FOCUS_FRACTION
            val focus = items.minBy { abs(it.offset + it.size / 2 - center) }
            var acc = 0
            months.forEach { m ->
                val weeks = weeksPerMonth[m] ?: 5
                if (focus.index in acc..(acc + weeks)) return@derivedStateOf m
                acc += weeks + 1 // +1 for month header
            }
            months.last()
        }
    }

    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(260),
        label = "chevron",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onSizeChanged { viewerHeight = it.height },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, top = 10.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Spacer(Modifier.width(2.dp))
            Text(
                "${visibleMonth.year}年${visibleMonth.monthValue}月",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable { showYearMonthPicker = true }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = {
                    // Measured before toggling so the focused row can be kept in place.
                    val anchor = computeExpansionAnchor(listState, viewerHeight, months, weeksPerMonth)
                    expanded = !expanded
                    if (anchor != null && anchor.second != 0) {
                        scope.launch { listState.scrollByPx(anchor.second.toFloat()) }
                    }
                },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.Outlined.KeyboardArrowDown,
                    contentDescription = if (expanded) "收起月历事项" else "展开月历事项",
                    modifier = Modifier.size(20.dp).rotate(rotation),
                )
            }
            Text(
                "今天",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable {
                        // The date is selected first. If today lies outside the seven-month
                        // window, the window is re-centred on today, and the pending target then
                        // drives the scroll.
                        val today = LocalDate.now()
                        viewModel.selectDate(today)
                        if (!months.contains(YearMonth.from(today))) {
                            anchorMonth = YearMonth.from(today)
                        }
                        pendingScrollDate = today
                    }
                    .padding(8.dp),
            )
        }
        // Monday-first labels matching the leading-pad arithmetic; indices 5 and 6 are the weekend
        // and get the dimmer colour.
        val weekdays = listOf("一", "二", "三", "四", "五", "六", "日")
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            weekdays.forEachIndexed { index, item ->
                Text(
                    item,
                    modifier = Modifier.weight(1f),
                    color = if (index >= 5) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The emitted order, a keyed header item then unkeyed week items per month, is the
            // layout that every index calculation above assumes.
            months.forEach { m ->
                item(key = "month-$m") {
                    Text(
                        "${m.year}年${m.monthValue}月",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                items(weeksPerMonth[m] ?: 5) { weekIdx ->
                    val first = m.atDay(1)
                    // Steps back to the Monday on or before the 1st, for example two days back
                    // when the 1st is a Wednesday, so the first and last rows also show days of
                    // adjacent months.
                    val monday = first.minusDays(first.dayOfWeek.value.toLong() - 1)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    ) {
                        for (dayIdx in 0 until 7) {
                            val day = monday.plusDays((weekIdx * 7 + dayIdx).toLong())
                            Box(modifier = Modifier.weight(1f)) {
                                DayCell(
                                    date = day,
                                    tasks = tasks.filter { it.closeDate == day.toString() },
                                    calendars = calendars,
                                    selected = day == selected,
                                    expanded = expanded,
                                    weekday = dayIdx,
                                    onClick = {
                                        viewModel.selectDate(day)
                                        onBack()
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // The trailing spacer is the last list item and is not part of any month's index
            // range.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    if (showYearMonthPicker) {
        YearMonthPickerHost(
            current = visibleMonth,
            onDismiss = { showYearMonthPicker = false },
            onPick = { picked ->
                showYearMonthPicker = false
                anchorMonth = picked
                pendingScrollDate = picked.atDay(1)
            },
        )
    }
}

@Composable
private fun YearMonthPickerHost(
    current: YearMonth,
    onDismiss: () -> Unit,
    onPick: (YearMonth) -> Unit,
) {
    YearMonthPickerDialog(current, onDismiss, onPick)
}

/**
 * Applies the whole delta in one scrollBy inside a scroll scope rather than animating it; a zero
 * delta returns before taking the scroll.
 */
private suspend fun LazyListState.scrollByPx(delta: Float) {
    if (delta == 0f) return
    scroll { scrollBy(delta) }
}

// Returns the index of the visible item nearest the focus line and the
// distance of that item's center from the line.
private fun computeExpansionAnchor(
    listState: LazyListState,
    viewportHeight: Int,
    months: List<YearMonth>,
    weeksPerMonth: Map<YearMonth, Int>,
): Pair<Int, Int>? {
    val items = listState.layoutInfo.visibleItemsInfo
    // Returns null before layout or measurement, and the click handler then toggles without
    // scrolling.
    if (items.isEmpty() || viewportHeight <= 0) return null
    val center = (viewportHeight * FOCUS_FRACTION).toInt()
    val nearest = items.minByOrNull { abs(it.offset + it.size / 2 - center) } ?: return null
    val itemCenter = nearest.offset + nearest.size / 2
    return nearest.index to (itemCenter - center)
}

@Composable
private fun DayCell(
    date: LocalDate,
    tasks: List<LabTask>,
    calendars: List<NativeCalendar>,
    selected: Boolean,
    expanded: Boolean,
    weekday: Int,
    onClick: () -> Unit,
) {
    val isToday = date == LocalDate.now()
    val weekend = weekday >= 5 // Sat/Sun

    // While collapsed, a day with more than five tasks shows four pills plus a count line; 7 tasks
    // show 4 and "+3 项", while exactly 5 show all five and no count. Expanded shows every task.
    val visibleTasks = if (expanded || tasks.size <= TdlDimens.CalendarCompactLimit) {
        tasks
    } else {
        tasks.take(TdlDimens.CalendarCompactLimit - 1)
    }
    val hiddenCount = tasks.size - visibleTasks.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Selection fills the circle, and today gets only an outline ring when it is not also
        // selected.
        Box(
            modifier = Modifier.size(TdlDimens.CalendarDayCircle.dp).background(if (selected) TdlColors.SelectionInk else Color.Transparent, CircleShape).then(if (isToday && !selected) Modifier.border(1.dp, TdlColors.SelectionInk, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "${date.dayOfMonth}",
                fontSize = TdlDimens.CalendarDaySize.sp,
                fontWeight = FontWeight.SemiBold,
                color = when {
                    selected -> Color.White
                    weekend -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
        }
        Text(
            LunarCalendar.dayLabel(date),
            fontSize = 8.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )

        // Task pills: status icon plus a one-line title each.
        AnimatedVisibility(
            visible = true,
            enter = expandVertically(tween(280)),
            exit = shrinkVertically(tween(240)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                visibleTasks.forEach { task ->
                    val tint = tintOf(task, calendars)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 2.dp, vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = if (task.done) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                            contentDescription = null,
                            modifier = Modifier.size(8.dp),
                            tint = tint,
                        )
                        Spacer(Modifier.width(2.dp))
                        Text(
                            task.title,
                            color = if (task.done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            fontSize = TdlDimens.CalendarEventSize.sp,
                            fontWeight = FontWeight.Medium,
                            textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                if (hiddenCount > 0) {
                    Text(
                        "+$hiddenCount 项",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        Spacer(Modifier.height(7.dp))
    }
}

private fun tintOf(task: LabTask, calendars: List<NativeCalendar>): Color {
    // Uses the colour of the calendar whose id equals the task's calendarID, and a fixed fallback
    // colour when none matches.
    val cal = calendars.firstOrNull { it.id == task.calendarID } ?: return Color(0xFF8A8F96)
    return Color(cal.argb)
}

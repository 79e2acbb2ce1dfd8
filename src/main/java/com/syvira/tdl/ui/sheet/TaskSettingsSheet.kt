/*
 * Shows a bottom sheet of settings for one LabTask as a small stack of pages. A main menu leads
 * either to a calendar list or to a three-step repeat flow: unit, then interval 1–9, then interval
 * 10–99. The current page lives in remembered state inside TaskSettingsSheet. The unit chosen on
 * the unit page reaches the interval pages through two file-level variables, which are written
 * just before navigation. Every final choice calls onSave with all three values, copying the
 * untouched ones from the task, and then calls onDismiss; deletion goes through a confirmation
 * dialog first.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeRepeatRule
import com.syvira.tdl.data.PlanScope

// 循环单位页选中的单位与名称，供间隔页读取
private var pickedUnit = "daily"
/**
 * These are plain top-level variables, not Compose state, so writing them triggers no
 * recomposition. The interval pages see new values only because the page switch recomposes them.
 * They also outlive the sheet, so a later sheet starts from the last unit picked, or from daily
 * until one has been picked.
 */
private var pickedLabel = "天"

/** 事项设置面板：可点的层级式菜单。 */
@Composable
fun TaskSettingsSheet(
    task: LabTask,
    calendars: List<NativeCalendar>,
    isAnniversary: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (hidden: Boolean, calendarID: String?, recurrence: NativeRepeatRule?) -> Unit,
    onStopRecurrence: () -> Unit,
    onDelete: () -> Unit,
) {
    // Skipping the partial state opens the sheet fully expanded, so long pages such as the
    // interval lists are not half hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Navigation state is remembered per composition, so each time the sheet enters composition
    // again it starts on the main page.
    var page by remember { mutableStateOf(Page.Main) }
    var confirmingDelete by remember { mutableStateOf(false) }

    // The dialog is composed beside the sheet. Confirming clears the flag and calls onDelete, but
    // it does not call onDismiss itself.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    onDelete()
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text("取消") } },
            title = { Text("删除事项") },
            text = { Text("「${task.title}」将被删除，此操作无法撤销。", fontSize = 15.sp) },
        )
    }

    // Dismissing the sheet by swipe or scrim calls onDismiss without saving anything.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(bottom = 28.dp)) {
            // 标题栏（带返回）
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button always returns to the main page, so from the 10+ page it skips
                // over the 1–9 page.
                if (page != Page.Main) {
                    TextButton(onClick = { page = Page.Main }) { Text("‹ 返回") }
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    text = when (page) {
                        Page.Main -> "事项设置"
                        Page.Calendar -> "选择日历分类"
                        Page.RepeatUnit -> "循环设置"
                        Page.RepeatInterval -> "选择间隔"
                        Page.RepeatLarge -> "更多间隔"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(4.dp))

            when (page) {
                // A null hidden counts as shown, so toggling saves true; for example, hidden =
                // null gives onSave(true, calendarID, recurrence). Stopping dismisses the sheet
                // before calling onStopRecurrence.
                Page.Main -> MainPage(
                    task = task,
                    isAnniversary = isAnniversary,
                    onPickCalendar = { page = Page.Calendar },
                    onToggleVisible = {
                        onSave(!(task.hidden == true), task.calendarID, task.recurrence)
                        onDismiss()
                    },
                    onRepeat = { page = Page.RepeatUnit },
                    onStop = {
                        onDismiss()
                        onStopRecurrence()
                    },
                    onDelete = { confirmingDelete = true },
                )

                // Picking a calendar keeps the hidden flag and the recurrence as they are and only
                // swaps calendarID.
                Page.Calendar -> CalendarPick(
                    calendars = calendars,
                    selectedID = task.calendarID,
                    onPick = { cal ->
                        onSave(task.hidden == true, cal, task.recurrence)
                        onDismiss()
                    },
                )

                // Choosing a unit here only navigates; the unit itself travels via pickedUnit and
                // pickedLabel.
                Page.RepeatUnit -> RepeatUnitPage(
                    scope = task.scope,
                    current = task.recurrence,
                    seriesActive = task.seriesActive == true,
                    onPickUnit = { page = Page.RepeatInterval },
                    onStop = {
                        onDismiss()
                        onStopRecurrence()
                    },
                )

                // Both interval pages build a new NativeRepeatRule from the stored unit and the
                // tapped number, keeping hidden and calendarID from the task.
                Page.RepeatInterval -> RepeatIntervalPage(
                    scope = task.scope,
                    onPick = { unit, interval ->
                        onSave(task.hidden == true, task.calendarID, NativeRepeatRule(unit, interval))
                        onDismiss()
                    },
                    onMore = { page = Page.RepeatLarge },
                )

                Page.RepeatLarge -> RepeatLargePage(
                    scope = task.scope,
                    onPick = { unit, interval ->
                        onSave(task.hidden == true, task.calendarID, NativeRepeatRule(unit, interval))
                        onDismiss()
                    },
                )
            }
        }
    }
}

/**
 * There is one entry per screen, and both the title when and the body when must cover every entry.
 */
private enum class Page { Main, Calendar, RepeatUnit, RepeatInterval, RepeatLarge }

// ---------------- 一级菜单 ----------------

@Composable
private fun MainPage(
    task: LabTask,
    isAnniversary: Boolean,
    onPickCalendar: () -> Unit,
    onToggleVisible: () -> Unit,
    onRepeat: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        // Anniversaries get only the visibility and delete rows; the calendar and repeat rows are
        // left out.
        if (!isAnniversary) {
            MenuRow(title = "选择日历分类", onClick = onPickCalendar)
        }
        // The check mark shows when the task is visible in screenshots, including when hidden is
        // null.
        MenuRow(
            title = if (task.hidden == true) "在截图中隐藏" else "截图中显示",
            checked = task.hidden != true,
            onClick = onToggleVisible,
        )
        if (!isAnniversary) {
            // 循环行（带当前状态小字）
            val status = when {
                // For example, a rule with interval 2 and unit weekly reads "每隔 2 周". Without a
                // rule, the seriesActive flag decides between the other two texts.
                task.recurrence != null -> "每隔 ${task.recurrence.interval} ${unitLabel(task.recurrence.unit)}"
                else -> if (task.seriesActive == true) "已循环" else "不循环"
            }
            MenuRow(title = "循环设置", detail = status, onClick = onRepeat)
            // The cancel row appears when either a rule is set or a series is running, which
            // matches the cases of the status text.
            if (task.recurrence != null || task.seriesActive == true) {
                MenuRow(title = "取消循环", onClick = onStop)
            }
        }
        MenuRow(title = "删除事项", danger = true, onClick = onDelete)
    }
}

@Composable
private fun CalendarPick(
    calendars: List<NativeCalendar>,
    selectedID: String?,
    onPick: (String) -> Unit,
) {
    // The height cap keeps a long calendar list scrolling inside the sheet instead of stretching
    // it.
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
        // Calendars with an empty name get a placeholder name, and the one whose id equals
        // selectedID gets the check mark.
        items(calendars) { c ->
            MenuRow(
                title = c.name.ifEmpty { "未命名日历" },
                checked = c.id == selectedID,
                onClick = { onPick(c.id) },
            )
        }
    }
}

// ---------------- 循环子菜单 ----------------

@Composable
private fun RepeatUnitPage(
    scope: PlanScope,
    current: NativeRepeatRule?,
    seriesActive: Boolean,
    onPickUnit: () -> Unit,
    onStop: () -> Unit,
) {
    // options yields (unit, label) pairs for the scope. The "none" entry is dropped because
    // stopping is offered as its own row.
    val options = NativeRepeatRule.options(scope).filter { it.first != "none" }
    Column(Modifier.padding(horizontal = 12.dp)) {
        // The current-rule line needs a rule, while the cancel row is shown for either a rule or
        // an active series.
        if (current != null) {
            Text(
                "当前：每隔 ${current.interval} ${unitLabel(current.unit)}",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            MenuRow(title = "取消循环", onClick = onStop)
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        } else if (seriesActive) {
            MenuRow(title = "取消循环", onClick = onStop)
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        }
        // Each row stores its unit and label in the shared variables before navigating, so the
        // interval page reads them on its next composition.
        options.forEach { (unit, label) ->
            MenuRow(title = "按$label 循环", onClick = {
                pickedUnit = unit; pickedLabel = label
                onPickUnit()
            })
        }
    }
}

@Composable
private fun RepeatIntervalPage(
    scope: PlanScope,
    onPick: (unit: String, interval: Int) -> Unit,
    onMore: () -> Unit,
) {
    // Copying into locals once per composition fixes the values that the row lambdas capture.
    val unit = pickedUnit
    val label = pickedLabel
    Column(
        Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
    ) {
        Text(
            "按$label 循环，选择间隔",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // Intervals 1 to 9 are listed here; 10 and above are on the next page.
        for (n in 1..9) {
            MenuRow(title = "每隔 $n $label", onClick = { onPick(unit, n) })
        }
        MenuRow(title = "更多间隔（10 以上）", onClick = onMore)
    }
}

@Composable
private fun RepeatLargePage(
    scope: PlanScope,
    onPick: (unit: String, interval: Int) -> Unit,
) {
    val unit = pickedUnit
    val label = pickedLabel
    // 10-19、20-29 … 每档再细分两列。
    Column(
        Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
    ) {
        // Bands start at 10 and go up to 90, so the largest interval offered is 99. For example,
        // base 3 gives lo = 30 and hi = 39, the header "30–39", a left column of 30–34 and a right
        // column of 35–39.
        for (base in 1..9) {
            val lo = base * 10
            val hi = lo + 9
            Text(
                "$lo–$hi $label",
                modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    for (n in lo..(lo + 4)) MenuRow(title = "每隔 $n $label", onClick = { onPick(unit, n) })
                }
                Column(Modifier.weight(1f)) {
                    for (n in (lo + 5)..hi) MenuRow(title = "每隔 $n $label", onClick = { onPick(unit, n) })
                }
            }
        }
    }
}

// ---------------- 通用行 ----------------

@Composable
private fun MenuRow(
    title: String,
    detail: String? = null,
    checked: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before the padding, so the whole padded row responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the free width through weight, pushing the detail text and the check
        // icon to the right edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
        )
        detail?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // The icon has no content description, so it adds nothing for screen readers.
        if (checked) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Maps the five unit codes used by repeat rules to the short labels shown in the status and
 * current-rule texts.
 */
fun unitLabel(unit: String): String = when (unit) {
    "daily" -> "天"
    "weekly" -> "周"
    "monthly" -> "月"
    "quarterly" -> "季度"
    "yearly" -> "年"
    else -> ""
}

/*
 * Shows a Compose dialog that creates or edits one anniversary, holding each field in local state
 * seeded from the given NativeAnniversary or from defaults. Derived checks on name, year and day
 * gate the save button. On save, the fields are packed into a string-keyed map handed to onSave
 * rather than into a model object. LabelCell and PickerField lay out each labeled row and its
 * dropdown, while reminderLabel and daysInMonth turn numbers into text and month lengths. Deleting
 * goes through a second confirm dialog shown on top of the editor.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.data.NativeAnniversary
import java.time.LocalDate
import java.time.YearMonth

/**
 * Reminder lead times in days offered by both reminder pickers; a negative value means no reminder
 * and 0 means the day itself, as rendered by reminderLabel.
 */
private val REMINDER_OPTIONS = listOf(-1, 0, 1, 2, 3, 7, 14, 30, 60, 90)

@Composable
fun AnniversaryEditorDialog(
    original: NativeAnniversary?,
    onDismiss: () -> Unit,
    onSave: (Map<String, Any?>) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Each field is seeded from original only on first composition; a new anniversary starts as
    // solar, January 1, with a blank year, and visible.
    var name by remember { mutableStateOf(original?.name ?: "") }
    var calendar by remember { mutableStateOf(original?.calendar ?: "solar") }
    var yearText by remember { mutableStateOf(original?.year?.toString() ?: "") }
    var month by remember { mutableStateOf(original?.month ?: 1) }
    var day by remember { mutableStateOf(original?.day ?: 1) }
    val initialAdvances = original?.advances ?: emptyList()
    // Up to two reminders are edited; a missing slot becomes -1, the no-reminder value, so an
    // original with advances [7] gives adv1 = 7 and adv2 = -1.
    var adv1 by remember { mutableStateOf(initialAdvances.getOrNull(0) ?: -1) }
    var adv2 by remember { mutableStateOf(initialAdvances.getOrNull(1) ?: -1) }
    var visible by remember { mutableStateOf(original?.visible ?: true) }
    var confirmDelete by remember { mutableStateOf(false) }

    val isLunar = calendar == "lunar"
    // Lunar months are capped at 30 days. Solar months use the real length for the typed year, or
    // for 2026 when the year is blank or unparsable, so February with no year gives 28.
    val maxDay = if (isLunar) 30 else daysInMonth(month, yearText.toIntOrNull() ?: 2026)
    // A blank year is allowed; otherwise it must parse and lie in 1900..2100 inclusive.
    val yearOk = yearText.isBlank() || (yearText.toIntOrNull()?.let { it in 1900..2100 } == true)
    // day is not clamped when month, year or calendar change. Picking 31 and then switching to
    // April leaves day 31 above maxDay 30, which disables saving until a valid day is picked.
    val dayOk = day <= maxDay
    val canSave = name.trim().isNotEmpty() && yearOk && dayOk

    // This confirm dialog is composed before the editor and shows alongside it while confirmDelete
    // is set; confirming clears the flag before calling onDelete.
    if (confirmDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除「${original?.name}」？", fontSize = 17.sp) },
            text = { Text("这是本机日子，删除后无法恢复。", fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }

    // The save button stays disabled until canSave holds. It then sends id (null for a new entry),
    // the trimmed name, the year as Int or null, and the reminders with negatives dropped. It also
    // sends version (0 when new) and startDate, which is kept from original or set to today's ISO
    // date string.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (original == null) "新建纪念日" else "编辑纪念日", fontSize = 17.sp) },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .fixedEditorHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("名称") },
                    placeholder = { Text("例如：生日") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelCell("历法")
                    PickerField(
                        value = if (isLunar) "农历" else "公历",
                        options = listOf("公历" to "solar", "农历" to "lunar"),
                        onPick = { calendar = it },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelCell("年份")
                    // The length check runs on the raw input before non-digits are stripped, so
                    // the text never exceeds four characters and a longer paste is ignored.
                    OutlinedTextField(
                        value = yearText,
                        onValueChange = { if (it.length <= 4) yearText = it.filter { c -> c.isDigit() } },
                        placeholder = { Text("可留空（周年视为 0 岁）") },
                        singleLine = true,
                        isError = !yearOk,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (!yearOk) {
                    Text(
                        "年份须在 1900–2100 之间，也可留空。",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelCell("日期")
                    // Months are passed as their number strings and parsed back with toInt in
                    // onPick.
                    PickerField(
                        value = "$month 月",
                        options = (1..12).map { "$it 月" to it.toString() },
                        onPick = { month = it.toInt() },
                    )
                    Spacer(Modifier.width(8.dp))
                    // The day list is rebuilt from maxDay on each composition, so it shrinks or
                    // grows with month, year and calendar.
                    PickerField(
                        value = "$day 日",
                        options = (1..maxDay).map { "$it 日" to it.toString() },
                        onPick = { day = it.toInt() },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabelCell("提醒")
                    PickerField(
                        value = reminderLabel(adv1),
                        options = REMINDER_OPTIONS.map { reminderLabel(it) to it.toString() },
                        onPick = { adv1 = it.toInt() },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Both pickers draw from the same options, so the same lead time can be chosen
                    // twice, and it is then saved twice.
                    PickerField(
                        value = reminderLabel(adv2),
                        options = REMINDER_OPTIONS.map { reminderLabel(it) to it.toString() },
                        onPick = { adv2 = it.toInt() },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("截图中显示", Modifier.weight(1f), fontSize = 15.sp)
                    Switch(checked = visible, onCheckedChange = { visible = it })
                }
                // Deletion is offered only for an existing anniversary, and only when the caller
                // supplies onDelete.
                if (original != null && onDelete != null) {
                    TextButton(onClick = { confirmDelete = true }) {
                        Text("删除该日子", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = canSave, onClick = {
                onSave(
                    mapOf(
                        "id" to original?.id,
                        "name" to name.trim(),
                        "calendar" to calendar,
                        "month" to month,
                        "day" to day,
                        "year" to yearText.toIntOrNull(),
                        "advances" to listOf(adv1, adv2).filter { it >= 0 },
                        "visible" to visible,
                        "version" to (original?.version ?: 0),
                        "startDate" to (original?.startDate ?: LocalDate.now().toString()),
                    )
                )
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 行首的固定宽度标签。 */
@Composable
private fun LabelCell(text: String) {
    // The fixed 42dp width keeps the controls of every row starting at the same horizontal
    // position.
    Text(text, Modifier.width(42.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** 行内小选择器：点击后展开下拉选项，选中后回传选项的原始值。 */
@Composable
private fun PickerField(
    value: String,
    options: List<Pair<String, String>>,
    onPick: (String) -> Unit,
) {
    // Each picker keeps its own expanded flag, so opening one menu does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
            modifier = Modifier.clickable { expanded = true },
        ) {
            Text(value, Modifier.padding(horizontal = 12.dp, vertical = 9.dp), fontSize = 14.sp)
        }
        // The menu sits in the same Column as the Surface. Picking an item reports its raw value
        // and closes the menu, while dismissing it only closes it.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (label, raw) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onPick(raw); expanded = false })
            }
        }
    }
}

/**
 * Any negative value reads as no reminder, 0 as the same day, and n as n days ahead, so -1 and -5
 * show the same label.
 */
private fun reminderLabel(advance: Int) = when {
    advance < 0 -> "不提醒"
    advance == 0 -> "当天"
    else -> "提前 ${advance} 天"
}

/**
 * YearMonth.of throws for a month outside 1..12 or an unsupported year; any such failure falls
 * back to 31 instead of propagating.
 */
private fun daysInMonth(month: Int, year: Int): Int = try {
    YearMonth.of(year, month).lengthOfMonth()
} catch (e: Throwable) {
    31
}

/**
 * Sets a fixed 340dp height on the scrolling column, so content taller than that scrolls inside
 * the dialog.
 */
private fun Modifier.fixedEditorHeight(): Modifier = this.then(Modifier.height(340.dp))

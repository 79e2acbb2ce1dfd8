/*
 * Shows a modal bottom sheet for managing calendars and two display colors, reading the calendar
 * list and the nullable preferences from the view model as Compose state. Taps only set local
 * state (creating, editing, colorTarget), and each set value shows a dialog drawn after the sheet.
 * Each dialog's save or dismiss callback clears its own state to close it. Changes go through the
 * view model's create, update, delete and savePreferences calls, and the sheet then recomposes
 * from the collected flows rather than editing its lists directly.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeSchedulePreferences
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.theme.TdlColors

@Composable
fun ScheduleSettingsSheet(viewModel: TdlViewModel, onDismiss: () -> Unit) {
    // collectAsState recomposes the sheet whenever these flows emit; preferences may be null, so
    // every read of it below supplies a fallback.
    val calendars by viewModel.calendars.collectAsState()
    val preferences by viewModel.preferences.collectAsState()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null editing value opens the editor for that calendar; a true creating opens an empty
    // editor; a non-null colorTarget opens the color picker.
    var editing by remember { mutableStateOf<NativeCalendar?>(null) }
    var creating by remember { mutableStateOf(false) }
    var colorTarget by remember { mutableStateOf<ColorTarget?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
        ) {
            Text("日程设置", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("日程类型", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { creating = true }) { Text("添加", color = TdlColors.AccentBlue) }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(0.5f))
            // One clickable row per calendar, in the flow's order; an empty list draws no rows and
            // marks no default.
            calendars.forEach { calendar ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { editing = calendar }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(13.dp).background(Color(parseHexToArgb(calendar.color)), CircleShape))
                    Spacer(Modifier.width(12.dp))
                    Text(calendar.name, modifier = Modifier.weight(1f), fontSize = 16.sp)
                    // Without a stored default, the work calendar or else the first calendar counts as default
                    val defaultCalendarID = preferences?.defaultCalendarID ?: calendars.firstOrNull { it.id == "cal-work-default" }?.id ?: calendars.firstOrNull()?.id
                    // The default is worked out again for every row. With no preferences and
                    // calendars [A, cal-work-default], the second row gets the label; without the
                    // work calendar, A does.
                    if (calendar.id == defaultCalendarID) {
                        Text("默认", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(8.dp))
                    }
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(0.35f))
            }

            Spacer(Modifier.height(22.dp))
            Text("显示颜色", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(0.5f))
            // Each fallback hex here must match the color picker's fallback below, so the picker
            // opens on the color the row shows.
            ColorRow("循环事项颜色", preferences?.repeatColor ?: "#182128") { colorTarget = ColorTarget.Repeat }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(0.35f))
            ColorRow("纪念日颜色", preferences?.anniversaryColor ?: "#a63630") { colorTarget = ColorTarget.Anniversary }
        }
    }

    // Passing original = null gives the editor no existing calendar, so saving goes to
    // createCalendar.
    if (creating) {
        CalendarEditorDialog(
            original = null,
            onDismiss = { creating = false },
            onSave = { name, color ->
                viewModel.createCalendar(name, color)
                creating = false
            },
        )
    }
    // This uses the same default rule as the rows, so the calendar marked as default is the one
    // given no delete action; change both together.
    editing?.let { calendar ->
        val defaultCalendarID = preferences?.defaultCalendarID ?: calendars.firstOrNull { it.id == "cal-work-default" }?.id ?: calendars.firstOrNull()?.id
        CalendarEditorDialog(
            original = calendar,
            onDismiss = { editing = null },
            onSave = { name, color ->
                viewModel.updateCalendar(calendar, name, color)
                editing = null
            },
            onDelete = if (calendar.id == defaultCalendarID) null else {
                {
                    // Clearing editing after the delete call removes the dialog in the next
                    // recomposition.
                    viewModel.deleteCalendar(calendar)
                    editing = null
                }
            },
        )
    }
    // The target decides both the title and the starting color, and at save time which of the two
    // colors is replaced.
    colorTarget?.let { target ->
        ColorPickerDialog(
            title = if (target == ColorTarget.Repeat) "循环事项颜色" else "纪念日颜色",
            initial = if (target == ColorTarget.Repeat) {
                preferences?.repeatColor ?: "#182128"
            } else {
                preferences?.anniversaryColor ?: "#a63630"
            },
            onDismiss = { colorTarget = null },
            onSave = { color ->
                viewModel.savePreferences(
                    defaultCalendarID = preferences?.defaultCalendarID,
                    repeatColor = if (target == ColorTarget.Repeat) color else preferences?.repeatColor,
                    anniversaryColor = if (target == ColorTarget.Anniversary) color else preferences?.anniversaryColor,
                )
                colorTarget = null
            },
        )
    }
}

@Composable
private fun ColorRow(label: String, hex: String, onClick: () -> Unit) {
    // The whole row is the tap target, so the label, swatch and hex all open the picker.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 16.sp)
        Box(Modifier.size(18.dp).background(Color(parseHexToArgb(hex)), CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(hex, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ColorPickerDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The remember call has no key, so the text is seeded from initial only when the dialog enters
    // composition. Because closing removes the dialog, each reopening starts again from initial.
    var color by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(color.lowercase()) }, enabled = isValidHex(color)) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title, fontSize = 17.sp) },
        text = {
            Column {
                // Picking a palette swatch replaces the typed text, and the field below then shows
                // the new value.
                ColorPalette(color = color) { color = it }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = color,
                    onValueChange = { if (it.length <= 7) color = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("颜色值") },
                    isError = !isValidHex(color),
                    singleLine = true,
                )
            }
        },
    )
}

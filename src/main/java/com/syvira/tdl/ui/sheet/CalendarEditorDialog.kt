/*
 * Edits a calendar's name and color in a dialog and hands the result to callbacks; it never
 * changes the calendar itself. CalendarEditorDialog owns three pieces of state: name, color and
 * the delete-confirmation flag. The preset swatches and the hex field both read and write the same
 * color value. isValidHex decides both the hex field's error marker and whether Save is enabled.
 * parseHexToArgb only paints the swatches. Delete always goes through a second confirmation dialog
 * before onDelete runs.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.data.NativeCalendar

/** Preset palette. */
val PRESET_COLORS = listOf(
    "#ca3b38", "#da760f", "#c29800", "#288b52", "#238d90",
    "#0071e3", "#6155c5", "#a45589", "#737780", "#25262a",
)

/**
 * Matches only '#' followed by exactly six hex digits, in either case: "#27C50d" passes, while
 * "#abc", "27c50d" and "#27c50d0" fail.
 */
fun isValidHex(value: String) = Regex("^#[0-9a-fA-F]{6}$").matches(value)

/**
 * Calendar editor dialog:
 *  - Name: free text, at most 30 chars
 *  - Color: 10 preset swatches + a "#RRGGBB" hex field marked as error
 *    while invalid
 *  - Delete is an affordance INSIDE the dialog (only while editing an
 *    existing calendar and when onDelete is given), with a confirm step
 *    before anything is deleted.
 *
 * @param original null = create mode.
 * @param onSave (name, hex).
 * @param onDelete null hides the delete affordance entirely.
 */
@Composable
fun CalendarEditorDialog(
    original: NativeCalendar?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // remember has no key here, so the fields are seeded from original once; passing a different
    // original later does not reset them.
    var name by remember { mutableStateOf(original?.name ?: "") }
    var color by remember { mutableStateOf(original?.color ?: "#0071e3") }
    var confirmingDelete by remember { mutableStateOf(false) }

    // The trim check rejects a name of only spaces, such as "   ". The length check runs on the
    // untrimmed text.
    val canSave = name.trim().isNotEmpty() && name.length <= 30 && isValidHex(color)

    // While the flag is set, this confirmation dialog is composed alongside the editor dialog.
    // Confirming clears the flag before calling onDelete; onDismiss is not called, so closing the
    // editor is left to the caller.
    if (confirmingDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmingDelete = false; onDelete() }) {
                    Text("删除", color = MaterialTheme.colorScheme.error, fontSize = 17.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) {
                    Text("保留", color = MaterialTheme.colorScheme.primary, fontSize = 17.sp)
                }
            },
            title = { Text("删除「${original?.name}」？", fontSize = 17.sp) },
            text = { Text("此操作无法撤销。") },
        )
    }

    // Save is enabled only when canSave holds. It passes the trimmed name and the lowercased hex,
    // so "#0071E3" is delivered as "#0071e3".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name.trim(), color.lowercase()) }, enabled = canSave) { Text("保存", fontSize = 17.sp) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", fontSize = 17.sp) } },
        title = { Text(if (original == null) "新建日程类型" else "编辑日程类型", fontSize = 17.sp) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 30) name = it },
                    label = { Text("日程类型名称（最多 30 个字符）") },
                    placeholder = { Text("如：工作") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(14.dp))
                Text("日程类型颜色", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                // A swatch tap replaces the hex field's text, because both share the color state.
                ColorPalette(color) { color = it }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = color,
                    onValueChange = { if (it.length <= 7) color = it },
                    label = { Text("日程类型颜色（Hex）") },
                    placeholder = { Text("如：#27c50d") },
                    singleLine = true,
                    isError = !isValidHex(color),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The delete entry appears only when editing an existing calendar and a handler is
                // given.
                if (original != null && onDelete != null) {
                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    TextButton(onClick = { confirmingDelete = true }) {
                        Text("删除此日程类型", color = MaterialTheme.colorScheme.error, fontSize = 17.sp)
                    }
                }
            }
        },
    )
}

@Composable
fun ColorPalette(color: String, onPick: (String) -> Unit) {
    Column {
        // chunked(5) splits the ten presets into two rows of five.
        PRESET_COLORS.chunked(5).forEach { rowColors ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                rowColors.forEach { preset ->
                    val selected = color.equals(preset, ignoreCase = true)
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(Color(parseHexToArgb(preset)), RoundedCornerShape(6.dp))
                            .then(if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(6.dp)) else Modifier)
                            .clickable { onPick(preset) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            Icon(Icons.Outlined.Check, contentDescription = "已选中", tint = Color.White, modifier = Modifier.size(15.dp))
                        }
                    }
                }
            }
            // A spacer follows every row, including the last one.
            Spacer(Modifier.height(9.dp))
        }
    }
}

/** Parses "#RRGGBB" into an opaque ARGB value; falls back to #0071e3. */
fun parseHexToArgb(hex: String): Long {
    // The '#' is stripped and the rest is parsed as base 16; text that isn't hex falls back to the
    // default blue. For example, "#288b52" becomes 0x288B52.
    val rgb = hex.removePrefix("#").toLongOrNull(16) ?: 0x0071E3
    // Masking to 24 bits drops any higher digits, and OR-ing 0xFF000000 makes the color fully
    // opaque: 0x288B52 becomes 0xFF288B52, the ARGB form that Color(Long) reads.
    return (rgb and 0xFFFFFF) or 0xFF000000
}

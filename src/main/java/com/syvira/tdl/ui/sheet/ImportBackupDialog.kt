/*
 * Shows a dialog that lets the user pick a file through the system content picker, parses it with
 * LegacyBackup.read, and shows per-section counts before passing the parsed bytes to
 * TdlViewModel.importLegacy. Four remembered states drive the flow. The picker callback fills
 * either error or the preview plus pendingBytes, and the confirm button is enabled only when
 * pendingBytes is set. While busy, picking, dismissal and both buttons are locked until the view
 * model's callback reports back. PreviewRow lays out one labelled count.
 */
package com.syvira.tdl.ui.sheet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.data.LegacyBackup
import com.syvira.tdl.ui.TdlViewModel

/**
 * Import flow: SAF picker -> preview (what sections / how many rows) -> confirm.
 */
@Composable
fun ImportBackupDialog(viewModel: TdlViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // chosen and pendingBytes are set together only on a successful read and cleared together on
    // each new pick, so a preview on screen always matches the bytes that would be imported.
    var chosen by remember { mutableStateOf<LegacyBackup.Preview?>(null) }
    var pendingBytes by remember { mutableStateOf<ByteArray?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clearing all three before reading means a failed second pick removes the earlier preview
        // and disables import, instead of leaving the old file selected.
        error = null
        chosen = null
        pendingBytes = null
        runCatching {
            // A null stream from the resolver yields null bytes, which the error branch below
            // handles. An exception while opening or reading goes to onFailure instead, and both
            // paths show the same message.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.onSuccess { bytes ->
            if (bytes == null) {
                error = "无法读取这个文件。"
            } else {
                when (val result = LegacyBackup.read(bytes)) {
                    is LegacyBackup.Result.Success -> {
                        chosen = result.preview
                        // The bytes kept for import are the ones returned in the Success result,
                        // not the raw buffer read above.
                        pendingBytes = result.bytes
                    }
                    is LegacyBackup.Result.Failure -> error = result.message
                }
            }
        }.onFailure {
            error = "无法读取这个文件。"
        }
    }

    // Outside taps and back presses are ignored while busy, so the dialog stays open until
    // importLegacy calls back.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("导入旧版备份") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "选择旧版 TDL 导出的备份文件。系统会先展示内容预览，确认后才会导入。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) { picker.launch("*/*") },
                ) {
                    Text(
                        if (chosen == null) "选择备份文件…" else "重新选择文件…",
                        modifier = Modifier.padding(12.dp),
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp,
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                chosen?.let { p ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Text("备份内容预览", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    PreviewRow("本月计划", p.monthly)
                    PreviewRow("本周计划", p.weekly)
                    PreviewRow("今日安排", p.daily)
                    PreviewRow("每日总结", p.summaries)
                    PreviewRow("日历分类", p.calendars)
                    PreviewRow("纪念日", p.anniversaries)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "共 ${p.totalTasks} 项安排。导入会跳过已存在的记录，不会覆盖现有数据。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // The ignored-section notice appears only when the backup held sections the
                    // reader did not recognise.
                    if (p.unrecognizedSections.isNotEmpty()) {
                        Text(
                            "有 ${p.unrecognizedSections.size} 个无法识别的分区将被忽略。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val bytes = pendingBytes ?: return@TextButton
                    busy = true
                    viewModel.importLegacy(bytes) { ok ->
                        busy = false
                        // On failure the dialog stays open with busy cleared, so the user can pick
                        // another file, retry or cancel.
                        if (ok) onDismiss()
                    }
                },
                enabled = pendingBytes != null && !busy,
            ) {
                Text(if (busy) "导入中…" else "导入")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}

/**
 * Renders one preview line: a section label and its row count.
 */
@Composable
private fun PreviewRow(label: String, count: Int) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 14.sp)
        // The weighted spacer takes all leftover width and pushes the count to the row's right
        // edge, so a label and "12" sit at opposite ends.
        Spacer(Modifier.weight(1f))
        Text(
            "$count",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

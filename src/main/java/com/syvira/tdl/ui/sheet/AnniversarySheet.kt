package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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

import com.syvira.tdl.data.LunarCalendar
import com.syvira.tdl.data.NativeAnniversary
import com.syvira.tdl.ui.TdlViewModel

import java.time.LocalDate

/**
 * 纪念日列表：按下次到期日排序，点任一行编辑。日期运算由 LunarCalendar 负责，
 * 这里只提供本地时区的"今天"。
 */
@Composable
fun AnniversarySheet(viewModel: TdlViewModel, onDismiss: () -> Unit) {
    // Both flows are collected as Compose state, so each new list or preferences value recomposes
    // the sheet, and a new list also reruns the remembered sort below.
    val anniversaries by viewModel.anniversaries.collectAsState()
    val prefs by viewModel.preferences.collectAsState()
    // Passing true skips the partially expanded state, so the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(true)
    // The two remembered flags drive the two editor dialogs at the end: editing holds the tapped
    // row for an edit dialog, and creating opens an empty one from the header button.
    var editing by remember { mutableStateOf<NativeAnniversary?>(null) }
    var creating by remember { mutableStateOf(false) }

    // The default colour is used both when preferences are still null and when the stored colour
    // is null.
    val accent = Color(parseHexToArgb(prefs?.anniversaryColor ?: "#a63630")) // 默认深红
    // The sort below is keyed only on the list, so a change in today by itself does not recompute
    // the order or the day counts.
    val today = LocalDate.now()
    // 下次到期日最近的在前，其次按名称、id；无到期日的排最后。
    val sorted = remember(anniversaries) {
        // Each item is paired with its next occurrence, and the original item is kept beside it
        // for the row. runCatching turns an unparsable startDate into null instead of throwing, so
        // one bad stored value cannot break the whole list.
        anniversaries
            .map { item -> item to LunarCalendar.nextOccurrence(item.year, item.month, item.day, item.isLunar, startDate = item.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }, today = today) }
            .sortedWith(compareBy({ it.second?.date ?: LocalDate.MAX }, { it.first.name }, { it.first.id }))
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(bottom = 28.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("纪念日", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("共 ${anniversaries.size} 个", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { creating = true }) { Text("新建") }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

            // map keeps every item, so sorted is empty exactly when anniversaries is.
            if (sorted.isEmpty()) {
                Text(
                    "还没有纪念日。点右上角新建，可设置公历或农历，并按天提醒。",
                    Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                )
            } else {
                LazyColumn(Modifier.heightIn(max = 460.dp)) {
                    // Rows are keyed by id so Compose keeps each row's state matched to its item
                    // when the order shifts. LazyColumn throws on duplicate keys, so ids must be
                    // unique within the list.
                    items(sorted.size, key = { sorted[it].first.id }) { i ->
                        val (item, next) = sorted[i]
                        val daysLeft = next?.daysLeft
                        val elapsedYears = next?.elapsedYears
                        // Tapping a row stores that item in editing, which opens the edit dialog
                        // below.
                        AnniversaryRow(item, next?.date, daysLeft, elapsedYears, accent, onClick = { editing = item })
                        // The divider is skipped after the last row, so the list does not end with
                        // a line above the sheet's bottom padding.
                        if (i != sorted.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                    }
                }
            }
        }
    }

    // Only the create dialog gets original = null and no onDelete. Each dialog clears its own flag
    // after saving through the view model, which closes it.
    if (creating) {
        AnniversaryEditorDialog(original = null, onDismiss = { creating = false },
            onSave = { viewModel.saveAnniversary(it); creating = false })
    }
    // Delete passes the item captured when the row was tapped, not the edited copy that onSave
    // receives.
    editing?.let { item ->
        AnniversaryEditorDialog(original = item, onDismiss = { editing = null },
            onSave = { viewModel.saveAnniversary(it); editing = null },
            onDelete = { viewModel.deleteAnniversary(item); editing = null })
    }
}

@Composable
private fun AnniversaryRow(item: NativeAnniversary, nextDate: LocalDate?, daysLeft: Int?, elapsedYears: Int?, accent: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 4 by 34 dp rounded bar in the accent colour marks each row.
        Box(Modifier.size(4.dp, 34.dp).background(accent, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For example, elapsedYears 3 shows the name followed by （3）, and null adds
                // nothing.
                val suffix = elapsedYears?.let { "（$it）" } ?: ""  // 有已过年数时附在名称后
                Text(item.name + suffix, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (!item.visible) {
                    Spacer(Modifier.width(6.dp))
                    Text("已隐藏", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.height(3.dp))
            // 日期明细：设定的日期，附下次到期的公历日期
            val detail = buildString {
                append(if (item.isLunar) "农历" else "公历")
                item.year?.let { append("${it}年") }
                append("${item.month}月${item.day}日")
                nextDate?.let { append("  ·  ${it.year}年${it.monthValue}月${it.dayOfMonth}日") }
            }
            Text(detail, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A null count shows 暂无, 0 shows 今天, a positive count such as 7 shows 还有 7 天, and any
        // negative value shows 已过.
        val countText = when {
            daysLeft == null -> "暂无"
            daysLeft == 0 -> "今天"
            daysLeft > 0 -> "还有 $daysLeft 天"
            else -> "已过"
        }
        // Only the due-today case is drawn bold and in the accent colour. Every other case uses
        // the muted colour.
        Text(
            countText, fontSize = 12.sp,
            fontWeight = if (daysLeft != null && daysLeft == 0) FontWeight.Bold else FontWeight.Normal,
            color = if (daysLeft != null && daysLeft == 0) accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(4.dp))
        // The chevron has a null content description, so accessibility services treat it as
        // decoration.
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

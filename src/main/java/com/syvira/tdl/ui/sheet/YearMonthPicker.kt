/*
 * Shows a two-stage dialog for choosing a YearMonth: first a year, then a month grid for that
 * year. YearMonthPickerDialog holds which stage is showing and the year chosen so far.
 * YearPickerDialog only reports a year back through its onPick, and the month grid then builds the
 * final YearMonth from that year. The year stage offers years around the current one, plus a
 * decade-by-decade browser over 1900 to 2100. Every dismissal, whether an outside tap or the
 * cancel button, goes straight to onDismiss, and only a month tap reaches the outer onPick.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth

/**
 * Drives the two stages through step and pickedYear. The current parameter only seeds pickedYear
 * and decides which entries get the check mark.
 */
@Composable
fun YearMonthPickerDialog(
    current: YearMonth,
    onDismiss: () -> Unit,
    onPick: (YearMonth) -> Unit,
) {
    // Both states are remembered without keys, so a different current passed after the first
    // composition does not reset the stage or the pending year.
    var step by remember { mutableStateOf(PickerStep.Year) }
    var pickedYear by remember { mutableIntStateOf(current.year) }

    when (step) {
        // Only current.year is passed down. The chosen year is stored here and the dialog switches
        // to the month grid instead of calling the outer onPick.
        PickerStep.Year -> YearPickerDialog(
            currentYear = current.year,
            onDismiss = onDismiss,
            onPick = { year ->
                pickedYear = year
                step = PickerStep.Month
            },
        )
        // A month tap calls onPick with pickedYear and that month. Nothing here resets step or
        // calls onDismiss afterwards, so closing the dialog after a pick is left to the caller.
        PickerStep.Month -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("$pickedYear\u5E74 \u00B7 \u9009\u62E9\u6708\u4EFD", fontSize = 17.sp) },
            text = {
                Column(modifier = Modifier.heightIn(max = 420.dp)) {
                    (1..12).chunked(3).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            // chunked(3) splits 1..12 into four rows of three, such as [1, 2, 3]
                            // then [4, 5, 6]. weight(1f) on each cell gives the three months in a
                            // row equal width.
                            row.forEach { month ->
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable { onPick(YearMonth.of(pickedYear, month)) }
                                        .padding(horizontal = 6.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "$month \u6708", fontSize = 15.sp,
                                        fontWeight = if (pickedYear == current.year && month == current.monthValue) FontWeight.Bold else FontWeight.Normal,
                                    )
                                    // The bold weight and the check appear only when both the year
                                    // and the month match current. For example, after picking 2023
                                    // while current is 2024-05, no month is marked.
                                    if (pickedYear == current.year && month == current.monthValue) {
                                        Spacer(Modifier.width(4.dp))
                                        Icon(
                                            Icons.Outlined.Check, null,
                                            modifier = Modifier.size(14.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { step = PickerStep.Year }) { Text("\u2190 \u8FD4\u56DE") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("\u53D6\u6D88") } },
        )
    }
}

/**
 * Reports a year through onPick, either from the nearby list or from the decade browser. Its two
 * states are discarded whenever the outer dialog moves to the month stage, so returning with the
 * back button always opens on the nearby list again.
 */
@Composable
private fun YearPickerDialog(
    currentYear: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    var showingOther by remember { mutableStateOf(false) }
    var expandedDecade by remember { mutableStateOf<Int?>(null) }
    // Gives up to eleven years centred on currentYear, clipped to 1900..2100. For 2024 this is
    // 2019..2029, but for 1902 it is only 1900..1907.
    val nearby = (currentYear - 5..currentYear + 5).filter { it >= 1900 && it < 2101 }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (showingOther) "\u5176\u4ED6\u5E74\u4EFD" else "\u9009\u62E9\u5E74\u4EFD",
                fontSize = 17.sp)
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 440.dp)) {
                if (!showingOther) {
                    nearby.forEach { year ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(year) }
                                .padding(horizontal = 4.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("$year\u5E74", modifier = Modifier.weight(1f), fontSize = 16.sp)
                            // Only the year passed in as currentYear is marked, regardless of
                            // which year was picked earlier.
                            if (year == currentYear) {
                                Icon(
                                    Icons.Outlined.Check, contentDescription = "当前年份",
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                    // Has the same effect as the confirm button below: both switch to the decade
                    // browser.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showingOther = true }
                            .padding(horizontal = 4.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("\u5176\u4ED6\u5E74\u4EFD\uFF081900\u20132100\uFF09", modifier = Modifier.weight(1f), fontSize = 15.sp)
                        Text("\u203A", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
                    }
                } else {
                    LazyColumn {
                        // Counting from 1900 to 2100 in steps of ten gives 21 decade starts, and
                        // the last of them is 2100 itself.
                        val decades = (1900..2100 step 10).toList()
                        // Each decade header and its expanded years are emitted inside a single
                        // lazy item, so they scroll as one block. Only one decade can be open at a
                        // time, because expandedDecade holds a single value.
                        items(decades) { decade ->
                            // Tapping a decade toggles the list of its years
                            val expanded = expandedDecade == decade
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { expandedDecade = if (expanded) null else decade }
                                    .padding(horizontal = 4.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("${decade}s", modifier = Modifier.weight(1f), fontSize = 15.sp)
                                Text("\u203A", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
                            }
                            // minOf caps the range at 2100, so the 2100 entry expands to that one
                            // year, while 1990 expands to 1990..1999.
                            if (expanded) {
                                (decade..minOf(decade + 9, 2100)).forEach { year ->
                                    Text(
                                        "$year\u5E74",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onPick(year) }
                                            .padding(horizontal = 16.dp, vertical = 10.dp),
                                        fontSize = 15.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (showingOther) {
                // Clearing expandedDecade here means the next visit to the decade browser starts
                // with every decade collapsed.
                TextButton(onClick = { showingOther = false; expandedDecade = null }) { Text("\u2190 \u8FD4\u56DE") }
            } else {
                TextButton(onClick = { showingOther = true }) { Text("\u5176\u4ED6") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("\u53D6\u6D88") } },
    )
}

/*
 * Shows a full-screen search over the view model's tasks and daily summaries, driven by a query
 * held in local Compose state. Both lists are collected as state, and the hit lists are recomputed
 * only when their source list or the query changes. Task hits are grouped by day and listed before
 * summary hits. The body shows one of three states: a prompt for an empty query, a no-results
 * message, or the grouped list. onBack is used by the back button and is also passed to every
 * result row.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeSummary
import com.syvira.tdl.ui.TdlViewModel
import java.time.LocalDate

@Composable
fun SearchScreen(viewModel: TdlViewModel, onBack: () -> Unit) {
    // Each emission from these flows yields a new list, which changes the remember keys below and
    // reruns the filtering.
    val tasks by viewModel.tasks.collectAsState()
    val summaries by viewModel.summaries.collectAsState()
    var query by remember { mutableStateOf("") }
    // Matching ignores case, so the query "tea" hits the title "Green Tea". Sorting runs before
    // take, so the 100 kept hits are those with the greatest day values. Because
    // sortedByDescending is stable, tasks on the same day keep their source order.
    val taskHits = remember(tasks, query) {
        if (query.isEmpty()) {
            emptyList()
        } else {
            tasks
                .filter { it.title.contains(query, true) }
                .sortedByDescending { it.day }
                .take(100)
        }
    }
    // Summaries are not sorted, so these are the first 50 matches in source order.
    val summaryHits = remember(summaries, query) {
        if (query.isEmpty()) {
            emptyList()
        } else {
            summaries
                .filter { it.text.contains(query, true) }
                .take(50)
        }
    }
    // groupBy keeps keys in order of first appearance, so the day groups stay in descending order
    // and each group keeps its sorted rows.
    val grouped = remember(taskHits) { taskHits.groupBy { it.day } }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, null)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Tìm kiếm") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                shape = RoundedCornerShape(11.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(),
                singleLine = true
            )
        }

        // Only a truly empty query shows the prompt; a query of spaces is non-empty and is matched
        // literally.
        if (query.isEmpty()) {
            Text(
                "输入关键词，可搜索事项标题和每日总结。",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        } else if (taskHits.isEmpty() && summaryHits.isEmpty()) {
            Text(
                "没有找到相关内容",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp
            )
        } else {
            // LazyColumn needs unique keys, so the "h-", "t-" and "s-" prefixes stop a day, a task
            // id and a summary id with the same value from colliding.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 40.dp)
            ) {
                if (taskHits.isNotEmpty()) {
                    // The section header has no key, so it is keyed by its position in the list.
                    item { searchTaskHeader(taskHits) }
                    grouped.forEach { (day, rows) ->
                        item(key = "h-$day") { dayHeader(day) }
                        items(
                            rows,
                            key = { "t-${it.id}" }
                        ) { task ->
                            taskItem(task, viewModel, onBack)
                        }
                    }
                }
                if (summaryHits.isNotEmpty()) {
                    item { searchSummaryHeader(summaryHits) }
                    items(
                        summaryHits,
                        key = { "s-${it.id}" }
                    ) { summary ->
                        summaryItem(summary, viewModel, onBack)
                    }
                }
            }
        }
    }
}

// Turns "yyyy-MM-dd" into "yyyy/MM/dd"; other formats are returned unchanged.
private fun periodLabel(day: String): String {
    // Splitting happens at every hyphen, so "a-b-c" becomes "a/b/c", while "a-b" or "a-b-c-d"
    // gives a part count other than three and is returned as is.
    val parts = day.split("-")
    return if (parts.size == 3) "${parts[0]}/${parts[1]}/${parts[2]}" else day
}

@Composable
private fun searchTaskHeader(hits: List<LabTask>) = sectionHeader("事项 · ${hits.size}")

@Composable
private fun searchSummaryHeader(hits: List<NativeSummary>) = sectionHeader("每日总结 · ${hits.size}")

@Composable
private fun sectionHeader(text: String) {
    Text(text, Modifier.padding(top = 12.dp, bottom = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun dayHeader(day: String) {
    Text(periodLabel(day), Modifier.padding(top = 8.dp, bottom = 2.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun taskItem(task: LabTask, viewModel: TdlViewModel, onBack: () -> Unit) =
    hitRow(task.title, null) { openDay(task.day, viewModel, onBack) }

@Composable
private fun summaryItem(summary: NativeSummary, viewModel: TdlViewModel, onBack: () -> Unit) =
    hitRow(summary.text, periodLabel(summary.id)) { openDay(summary.id, viewModel, onBack) }

@Composable
private fun hitRow(text: String, detail: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        detail?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text(text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// Selects the hit's day, a month task's first day, and goes back.
private fun openDay(day: String, viewModel: TdlViewModel, onBack: () -> Unit) {
    viewModel.selectDate(LocalDate.parse(if (day.length == 7) "$day-01" else day))
    onBack()
}

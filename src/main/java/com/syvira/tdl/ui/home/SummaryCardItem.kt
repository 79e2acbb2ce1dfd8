/*
 * Shows and saves the free-text summary for the selected day, looking its text up among the
 * summaries by date.
 */
package com.syvira.tdl.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvira.tdl.data.LabProfile
import com.syvira.tdl.data.NativeSummary
import com.syvira.tdl.ui.TdlViewModel
import java.time.LocalDate

@Composable
fun LazyItemScope.SummaryCardItem(
    viewModel: TdlViewModel,
    selected: State<LocalDate>,
    summaries: State<List<NativeSummary>>,
    profile: State<LabProfile?>,
) {
    val summaryDate = selected.value
    // Summaries are keyed by the ISO date string of the day they belong to
    val summaryText = summaries.value.firstOrNull { it.id == selected.value.toString() }?.text.orEmpty()
    val summaryCanEdit = profile.value?.canEdit == true
    // The lambda reads selected.value when it is called, so a save goes to the day selected then,
    // and it ends with Unit to stay a (String) -> Unit.
    val onSummary = remember(viewModel, selected) {
        { given: String -> viewModel.saveSummary(selected.value.toString(), given); Unit }
    }
    SummaryCard(summaryDate, summaryText, canEdit = summaryCanEdit, onSummary = onSummary)
}

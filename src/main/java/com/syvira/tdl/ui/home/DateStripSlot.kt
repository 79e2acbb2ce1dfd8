/*
 * Adapts the view model and the selected-date state into the date, select callback and badge
 * lookup that DateStrip takes.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvira.tdl.ui.TdlViewModel
import java.time.LocalDate

@Composable
fun DateStripSlot(viewModel: TdlViewModel, selected: State<LocalDate>) {
    val date = selected.value
    // Remembered per view model, so recompositions hand DateStrip the same callbacks.
    val onSelect = remember(viewModel) { viewModel::selectDate }
    val badge = remember(viewModel) { { d: LocalDate -> viewModel.badgeFor(d) } }
    DateStrip(date, onSelect, badge)
}

/*
 * Callback that toggles one decade's expansion in shared state.
 */
package com.syvira.tdl.ui.sheet

import androidx.compose.runtime.MutableState

private class ToggleDecadeExpansion(
    private val decade: Int,
    private val expandedDecade: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the open decade collapses it; any other decade replaces it.
        expandedDecade.value = if (expandedDecade.value == decade) null else decade
    }
}

/*
 * Zero-argument callback that passes a fixed year to the pick handler.
 */
package com.syvira.tdl.ui.sheet

private class PickYearAction(
    private val onPick: (Int) -> Unit,
    private val year: Int,
) : () -> Unit {
    override fun invoke() {
        onPick(year)
    }
}

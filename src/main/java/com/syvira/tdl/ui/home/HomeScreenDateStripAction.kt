/*
 * Calls onSelect with the captured date on click. The date must not be null by then, because the
 * !! throws NullPointerException otherwise.
 */
package com.syvira.tdl.ui.home

import java.time.LocalDate

/** Click handler of a date in the date strip. */
internal class HomeScreenDateStripAction(
    internal val onSelect: (LocalDate) -> Unit,
    internal val date: LocalDate?
) : Function0<Unit> {

    override fun invoke() {
        onSelect(date!!)
    }
}

/*
 * Holds the arguments of one call to the home actions composable so it can be run again later.
 * invoke passes both counts, the enabled flag, all five actions and changed to
 * HomeScreenKt.homeActionsRecompose without changing them.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composer

/** Re-runs the captured home screen composable with its saved arguments. */
class HomeActionsRecomposeLambda(
    @JvmField val open: Int,
    @JvmField val total: Int,
    @JvmField val enabled: Boolean,
    @JvmField val onSettings: Function0<Unit>,
    @JvmField val onCalendar: Function0<Unit>,
    @JvmField val onSearch: Function0<Unit>,
    @JvmField val onCapture: Function0<Unit>,
    @JvmField val onMonth: Function0<Unit>,
    @JvmField val changed: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The fields are vals and never change, so only the composer and force value differ from one
     * re-run to the next.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        HomeScreenKt.homeActionsRecompose(
            open, total, enabled, onSettings, onCalendar, onSearch,
            onCapture, onMonth, changed, composer, force
        )
}

/*
 * Holds the arguments of one call to the home actions composable so it can be run again later.
 * invoke passes both counts, the enabled flag, all five actions and changed to
 * HomeScreenKt.homeActionsRecompose without changing them.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composer

/** Re-runs the captured home screen composable with its saved arguments. */
class HomeActionsRecomposeLambda(
    @JvmField val primaryCount: Int,
    @JvmField val secondaryCount: Int,
    @JvmField val enabled: Boolean,
    @JvmField val firstAction: Function0<Unit>,
    @JvmField val secondAction: Function0<Unit>,
    @JvmField val thirdAction: Function0<Unit>,
    @JvmField val fourthAction: Function0<Unit>,
    @JvmField val fifthAction: Function0<Unit>,
    @JvmField val changed: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The fields are vals and never change, so only the composer and force value differ from one
     * re-run to the next.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        HomeScreenKt.homeActionsRecompose(
            primaryCount, secondaryCount, enabled, firstAction, secondAction, thirdAction,
            fourthAction, fifthAction, changed, composer, force
        )
}

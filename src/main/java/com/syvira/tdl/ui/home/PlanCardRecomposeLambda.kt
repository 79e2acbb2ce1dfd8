/*
 * Captures one PlanCard call and replays it through HomeScreenKt.planCardRecompose each time
 * invoke runs. The captured call covers the scope, the task and calendar lists, the edit flag, the
 * colour, the handlers, the optional date, and the changed and defaults values.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composer
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.PlanScope
import java.time.LocalDate

/** Re-runs PlanCard with its saved arguments. */
class PlanCardRecomposeLambda(
    @JvmField val scope: PlanScope,
    @JvmField val tasks: List<LabTask>,
    @JvmField val calendars: List<NativeCalendar>,
    @JvmField val canEdit: Boolean,
    @JvmField val repeatColor: String?,
    @JvmField val onAdd: Function0<Unit>,
    @JvmField val onToggle: Function1<LabTask, Unit>,
    @JvmField val onSettings: Function1<LabTask, Unit>,
    @JvmField val dateStrip: Function2<*, *, *>?,
    @JvmField val date: LocalDate?,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Arguments go out in field declaration order with composer and force appended last, and that
     * order must match the parameter list of planCardRecompose.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        HomeScreenKt.planCardRecompose(
            scope, tasks, calendars, canEdit, repeatColor, onAdd, onToggle, onSettings,
            dateStrip, date, changed, defaults, composer, force
        )
}

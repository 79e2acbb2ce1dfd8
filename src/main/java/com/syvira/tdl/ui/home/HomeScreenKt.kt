/*
 * The lowered-form entry points that the compiled ui/home classes call: state accessors, and the
 * plan card, header and task dialog, each run with the given composer in a restart group whose
 * scope re-runs it through the matching *RecomposeLambda.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvira.tdl.data.LabProfile
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeSchedulePreferences
import com.syvira.tdl.data.PlanScope
import java.time.LocalDate

/**
 * Holds the lowered-form entry points, each taking a Composer and a changed bitmask after the
 * composable's own arguments. The suppressed warnings cover the unchecked casts between plain
 * function types and composable lambdas in the methods below.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
internal object HomeScreenKt {
    /**
     * Each accessor reads or writes the state's value directly. A read made during composition
     * ties the current restart scope to that state.
     */
    fun homeScreenCalendars(state: State<List<NativeCalendar>>) = state.value
    fun homeScreenProfile(state: State<LabProfile?>) = state.value
    fun homeScreenPreferences(state: State<NativeSchedulePreferences?>) = state.value
    fun setHomeScreenAdding(state: MutableState<PlanScope?>, value: PlanScope?) { state.value = value }
    fun setHomeScreenSettings(state: MutableState<LabTask?>, value: LabTask?) { state.value = value }

    // A composable lambda that returns a value (null here) gets no restart group of its own, so
    // the non-restartable composable that it calls reads its state in this group, which thus
    // becomes that composable's restart scope.
    private fun group(composer: Composer, key: Int, content: @Composable () -> Nothing?) =
        composer.startRestartGroup(key).also { (content as (Composer, Int) -> Any?)(it, 0) }.endRestartGroup()

    /**
     * Runs the composable PlanCard inside a restart group with key 0x504c4e. If the group reports
     * a scope, that scope is given a PlanCardRecomposeLambda holding every argument, so a later
     * state change re-enters here with the same values.
     */
    fun PlanCard(
        scope: PlanScope, rows: List<LabTask>, calendars: List<NativeCalendar>, canEdit: Boolean, repeatColor: String?,
        onAdd: () -> Unit, onToggle: (LabTask) -> Unit, onEdit: (LabTask) -> Unit, dateStrip: Function2<*, *, *>?,
        selectedDate: LocalDate?, composer: Composer, changed: Int, defaults: Int,
    ) {
        // endRestartGroup returns null when nothing in the group needs a restart, and then no
        // recompose lambda is registered.
        group(composer, 0x504c4e) {
            // The ten-argument call resolves to the composable PlanCard, not to this
            // thirteen-argument method. The trailing null matches group's content type.
            PlanCard(scope, rows, calendars, canEdit, repeatColor, onAdd, onToggle, onEdit, dateStrip as (@Composable () -> Unit)?, selectedDate); null
        }?.updateScope(PlanCardRecomposeLambda(scope, rows, calendars, canEdit, repeatColor, onAdd, onToggle, onEdit, dateStrip, selectedDate, changed, defaults))
    }

    /**
     * Reached from PlanCardRecomposeLambda. It sets the lowest bit of changed before re-entering
     * PlanCard, so 0b110 becomes 0b111, and passes the saved defaults unchanged.
     */
    fun planCardRecompose(
        scope: PlanScope, rows: List<LabTask>, calendars: List<NativeCalendar>, canEdit: Boolean, repeatColor: String?,
        onAdd: () -> Unit, onToggle: (LabTask) -> Unit, onEdit: (LabTask) -> Unit, dateStrip: Function2<*, *, *>?,
        selectedDate: LocalDate?, changed: Int, defaults: Int, composer: Composer, force: Int,
    ) = PlanCard(scope, rows, calendars, canEdit, repeatColor, onAdd, onToggle, onEdit, dateStrip, selectedDate, composer, changed or 1, defaults)

    /**
     * Follows the same pattern as PlanCard, with group key 0x484541 and no defaults mask.
     */
    fun HomeActions(
        open: Int, total: Int, enabled: Boolean, onSettings: () -> Unit, onCalendar: () -> Unit, onSearch: () -> Unit,
        onCapture: () -> Unit, onMonth: () -> Unit, composer: Composer, changed: Int,
    ) {
        // The recompose lambda is registered only when the group returned a scope.
        group(composer, 0x484541) { HomeActions(open, total, enabled, onSettings, onCalendar, onSearch, onCapture, onMonth); null }
            ?.updateScope(HomeActionsRecomposeLambda(open, total, enabled, onSettings, onCalendar, onSearch, onCapture, onMonth, changed))
    }

    /**
     * ORs 1 into the saved changed value before calling HomeActions again with the saved
     * arguments.
     */
    fun homeActionsRecompose(
        open: Int, total: Int, enabled: Boolean, onSettings: () -> Unit, onCalendar: () -> Unit, onSearch: () -> Unit,
        onCapture: () -> Unit, onMonth: () -> Unit, changed: Int, composer: Composer, force: Int,
    ) = HomeActions(open, total, enabled, onSettings, onCalendar, onSearch, onCapture, onMonth, composer, changed or 1)

    /**
     * onUpdate arrives as an untyped Function1 and is cast to (String?) -> Unit only inside the
     * group, where the composable TaskDialog is called.
     */
    fun TaskDialog(task: LabTask, onDismiss: () -> Unit, onUpdate: Function1<*, *>, onDelete: () -> Unit, composer: Composer, changed: Int) {
        // The TaskDialogRecomposeLambda keeps the uncast onUpdate. taskDialogRecompose hands it
        // back to this method, which casts it again.
        group(composer, 0x544b44) { TaskDialog(task, onDismiss, onUpdate as (String?) -> Unit, onDelete); null }
            ?.updateScope(TaskDialogRecomposeLambda(task, onDismiss, onUpdate, onDelete, changed))
    }

    /**
     * Re-enters TaskDialog with bit 1 set in changed, the same as the other two recompose methods.
     */
    fun taskDialogRecompose(task: LabTask, onDismiss: () -> Unit, onUpdate: Function1<*, *>, onDelete: () -> Unit, changed: Int, composer: Composer, force: Int) =
        TaskDialog(task, onDismiss, onUpdate, onDelete, composer, changed or 1)
}

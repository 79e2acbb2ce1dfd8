/*
 * Draws the month plan card as one lazy list item. Each pass reads calendars, profile and
 * preferences through their state holders, derives the edit flag and repeat colour, builds or
 * reuses three click handlers, and hands everything to PlanCard with no date strip and no
 * date. Each handler sits in its own replace group. The groups run in the same order on every
 * pass, because each remembered value is matched to the group it was stored in.
 */
package com.syvira.tdl.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.syvira.tdl.data.LabProfile
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeSchedulePreferences
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.ui.TdlViewModel

/** Lazy list item that shows the month plan card. */
internal class HomeScreenMonthItem(
    internal val monthRows: List<LabTask>,
    internal val viewModel: TdlViewModel,
    internal val calendarsDelegate: State<List<NativeCalendar>>,
    internal val profileDelegate: State<LabProfile?>,
    internal val preferencesDelegate: State<NativeSchedulePreferences?>,
    internal val addingDelegate: MutableState<PlanScope?>,
    internal val settingsDelegate: MutableState<LabTask?>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /**
     * The casts from remembered Any? values to function types cannot be checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C172@7156L28,173@7217L28,174@7277L17,166@6875L438:HomeScreen.kt#4dm3gw")
        // Skip when nothing this item reads has changed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            // Skipping leaves the card as it was last drawn and runs none of the code below.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    505561722, changed, -1,
                    "com.syvira.tdl.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:166)"
                )
            }
            val calendars = HomeScreenKt.homeScreenCalendars(calendarsDelegate)
            val profile: LabProfile? = HomeScreenKt.homeScreenProfile(profileDelegate)
            // A missing profile counts as no edit rights.
            val canEdit = profile?.canEdit ?: false
            val preferences: NativeSchedulePreferences? = HomeScreenKt.homeScreenPreferences(preferencesDelegate)
            // Stays null until preferences exist.
            val repeatColor = preferences?.repeatColor

            // Remembered handler that opens the add dialog for the month plan.
            composer.startReplaceGroup(-1931925313)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Composer.Empty means this group has nothing stored yet, as on the first pass for
            // this item.
            val cachedAdd = composer.rememberedValue()
            val addValue: Any?
            if (cachedAdd === Composer.Empty) {
                // Built once and never rebuilt, so it keeps the adding holder seen on that first
                // pass and writes PlanScope.MONTH into it.
                addValue = { HomeScreenKt.setHomeScreenAdding(addingDelegate, PlanScope.MONTH) }
                composer.updateRememberedValue(addValue)
            } else {
                addValue = cachedAdd
            }
            val onAdd = addValue as Function0<Unit>
            composer.endReplaceGroup()

            // Remembered toggle handler, rebuilt when the view model instance changes.
            composer.startReplaceGroup(-1931923361)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Checks identity against the view model seen on the last pass. It runs on every pass,
            // even when the cached handler is reused.
            val viewModelChanged = composer.changedInstance(viewModel)
            val cachedToggle = composer.rememberedValue()
            val toggleValue: Any?
            if (!viewModelChanged && cachedToggle !== Composer.Empty) {
                toggleValue = cachedToggle
            } else {
                // A different view model gets a fresh handler that calls toggleDone on that
                // instance, so toggles go to the current view model.
                toggleValue = fun(task: LabTask) {
                    viewModel.toggleDone(task)
                }
                composer.updateRememberedValue(toggleValue)
            }
            val onToggle = toggleValue as Function1<LabTask, Unit>
            composer.endReplaceGroup()

            // Remembered handler that opens the settings of a task.
            composer.startReplaceGroup(-1931921452)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            var settingsValue = composer.rememberedValue()
            if (settingsValue === Composer.Empty) {
                // Stored once, like the add handler, and it puts the clicked task into the
                // settings holder.
                settingsValue = { task: LabTask -> HomeScreenKt.setHomeScreenSettings(settingsDelegate, task) }
                composer.updateRememberedValue(settingsValue)
            }
            val onSettings = settingsValue as Function1<LabTask, Unit>
            composer.endReplaceGroup()

            // The two nulls before composer are the date strip and the date, which the
            // month card leaves unset.
            HomeScreenKt.PlanCard(
                PlanScope.MONTH, monthRows, calendars, canEdit, repeatColor, onAdd, onToggle, onSettings, null, null, composer,
                12779526, 768
            )
            // Closes the trace section opened above, only while tracing is in progress.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

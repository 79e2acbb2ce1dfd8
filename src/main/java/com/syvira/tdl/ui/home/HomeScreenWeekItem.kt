/*
 * Renders the week plan card inside the home lazy list. On every pass it reads the calendar list,
 * profile and schedule preferences from their state holders and turns them into an edit flag and a
 * repeat colour. It then fetches or creates three remembered handlers and calls PlanCard with
 * PlanScope.WEEK and the week rows. Handler creation happens in three replace groups that always
 * run in the same order, because each remembered value is looked up by its group.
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

/** Lazy list item that shows the week plan card. */
internal class HomeScreenWeekItem(
    internal val weekRows: List<LabTask>,
    internal val viewModel: TdlViewModel,
    internal val calendarsDelegate: State<List<NativeCalendar>>,
    internal val profileDelegate: State<LabProfile?>,
    internal val preferencesDelegate: State<NativeSchedulePreferences?>,
    internal val addingDelegate: MutableState<PlanScope?>,
    internal val settingsDelegate: MutableState<LabTask?>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /**
     * Remembered values are stored as Any?, so the handler casts below are unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C185@7657L27,186@7717L28,187@7777L17,179@7378L435:HomeScreen.kt#4dm3gw")
        // Skip when nothing this item reads has changed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            // When skipped, the card keeps its previous output and nothing is read or rebuilt.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -444585565, changed, -1,
                    "com.syvira.tdl.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:179)"
                )
            }
            val calendars = HomeScreenKt.homeScreenCalendars(calendarsDelegate)
            val profile: LabProfile? = HomeScreenKt.homeScreenProfile(profileDelegate)
            // Without a profile the card is treated as not editable.
            val canEdit = profile?.canEdit ?: false
            val preferences: NativeSchedulePreferences? = HomeScreenKt.homeScreenPreferences(preferencesDelegate)
            // Null when no preferences are loaded.
            val repeatColor = preferences?.repeatColor

            // Remembered handler that opens the add dialog for the week plan.
            composer.startReplaceGroup(-1931909282)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // An empty slot means no handler has been stored for this item yet.
            val cachedAdd = composer.rememberedValue()
            val addValue: Any?
            if (cachedAdd === Composer.Empty) {
                // Created once, then reused on later passes even if addingDelegate refers to a new
                // holder. It sets adding to PlanScope.WEEK.
                addValue = { HomeScreenKt.setHomeScreenAdding(addingDelegate, PlanScope.WEEK) }
                composer.updateRememberedValue(addValue)
            } else {
                addValue = cachedAdd
            }
            val onAdd = addValue as Function0<Unit>
            composer.endReplaceGroup()

            // Remembered toggle handler, rebuilt when the view model instance changes.
            composer.startReplaceGroup(-1931907361)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Runs on each pass so the stored instance stays current, and a different view model
            // forces a new handler.
            val viewModelChanged = composer.changedInstance(viewModel)
            val cachedToggle = composer.rememberedValue()
            val toggleValue: Any?
            if (!viewModelChanged && cachedToggle !== Composer.Empty) {
                toggleValue = cachedToggle
            } else {
                // The new handler toggles the done state of a task through the view model captured
                // here.
                toggleValue = fun(task: LabTask) {
                    viewModel.toggleDone(task)
                }
                composer.updateRememberedValue(toggleValue)
            }
            val onToggle = toggleValue as Function1<LabTask, Unit>
            composer.endReplaceGroup()

            // Remembered handler that opens the settings of a task.
            composer.startReplaceGroup(-1931905452)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            var settingsValue = composer.rememberedValue()
            if (settingsValue === Composer.Empty) {
                // Stored on first use only, and it writes the clicked task into the settings
                // holder.
                settingsValue = { task: LabTask -> HomeScreenKt.setHomeScreenSettings(settingsDelegate, task) }
                composer.updateRememberedValue(settingsValue)
            }
            val onSettings = settingsValue as Function1<LabTask, Unit>
            composer.endReplaceGroup()

            // The week card passes no date strip and no date, hence the two nulls before
            // composer.
            HomeScreenKt.PlanCard(
                PlanScope.WEEK, weekRows, calendars, canEdit, repeatColor, onAdd, onToggle, onSettings, null, null, composer,
                12779526, 768
            )
            // Ends the trace only when tracing is on, pairing it with the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

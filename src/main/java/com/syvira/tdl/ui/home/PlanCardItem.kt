/*
 * Renders the daily plan card as a lazy-list item, reading calendars, profile and preferences
 * state when it composes. Toggling a task calls the view model, while add and edit only write the
 * caller's adding and settings states, setting DAILY or the tapped task. The date strip slot reads
 * the same selected state as the card.
 */
package com.syvira.tdl.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvira.tdl.data.LabProfile
import com.syvira.tdl.data.LabTask
import com.syvira.tdl.data.NativeCalendar
import com.syvira.tdl.data.NativeSchedulePreferences
import com.syvira.tdl.data.PlanScope
import com.syvira.tdl.ui.TdlViewModel
import java.time.LocalDate

/**
 * Editing is allowed only when a profile is loaded and its canEdit flag is true, so a null profile
 * gives a read-only card.
 */
@Composable
fun LazyItemScope.PlanCardItem(
    dayRows: List<LabTask>,
    viewModel: TdlViewModel,
    calendars: State<List<NativeCalendar>>,
    profile: State<LabProfile?>,
    preferences: State<NativeSchedulePreferences?>,
    adding: MutableState<PlanScope?>,
    settings: MutableState<LabTask?>,
    selected: State<LocalDate>,
) = PlanCard(
    scope = PlanScope.DAILY,
    rows = dayRows,
    calendars = calendars.value,
    canEdit = profile.value?.canEdit == true,
    repeatColor = preferences.value?.repeatColor,
    onAdd = remember { { adding.value = PlanScope.DAILY } },
    onToggle = remember(viewModel) { { task: LabTask -> viewModel.toggleDone(task) } },
    onEdit = remember { { task: LabTask -> settings.value = task } },
    dateStrip = { DateStripSlot(viewModel, selected) },
    selectedDate = selected.value,
)

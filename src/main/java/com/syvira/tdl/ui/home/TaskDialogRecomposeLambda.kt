/*
 * Stores one task with its dismiss, update and delete handlers and changed. On invoke it passes
 * them, with the supplied composer and force, to HomeScreenKt.taskDialogRecompose.
 */
package com.syvira.tdl.ui.home

import androidx.compose.runtime.Composer
import com.syvira.tdl.data.LabTask

/** Re-runs TaskDialog for a single task with its saved arguments. */
class TaskDialogRecomposeLambda(
    @JvmField val task: LabTask,
    @JvmField val onDismiss: Function0<Unit>,
    @JvmField val onUpdate: Function1<*, *>,
    @JvmField val onDelete: Function0<Unit>,
    @JvmField val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int): Unit =
        HomeScreenKt.taskDialogRecompose(task, onDismiss, onUpdate, onDelete, changed, composer, force)
}

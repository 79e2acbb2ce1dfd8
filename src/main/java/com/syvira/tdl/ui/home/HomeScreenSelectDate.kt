/*
 * Wraps a one-argument selectDate call bound to a receiver given at construction. invoke casts
 * that receiver to TdlViewModel and passes the date on.
 */
package com.syvira.tdl.ui.home

import com.syvira.tdl.ui.TdlViewModel
import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to TdlViewModel.selectDate. */
internal class HomeScreenSelectDate(viewModel: Any?) : FunctionReferenceImpl(
    1, viewModel, TdlViewModel::class.java, "selectDate", "selectDate(Ljava/time/LocalDate;)V", 0
), Function1<LocalDate, Any?> {

    /**
     * A receiver of any other type makes the cast throw ClassCastException.
     */
    override fun invoke(date: LocalDate) {
        (receiver as TdlViewModel).selectDate(date)
    }
}

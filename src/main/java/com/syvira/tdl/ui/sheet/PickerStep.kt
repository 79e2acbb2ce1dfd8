/*
 * Two picker steps, one for choosing a year and one for choosing a month.
 */
package com.syvira.tdl.ui.sheet

enum class PickerStep {
    Year,
    Month
}

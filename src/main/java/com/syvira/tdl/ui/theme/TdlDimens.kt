/*
 * Holds unitless numeric layout constants for date tiles, headers, plan cards, task rows and the
 * calendar grid; Int values are sizes and spacings, Float values are text sizes and a stroke
 * width, and callers apply the units.
 */
package com.syvira.tdl.ui.theme

object TdlDimens {
    const val SideInset = 16
    const val MonthHeaderSize = 24f
    const val DateTileWidth = 43
    const val DateTileHeight = 46
    const val DateTileRadius = 10
    const val DateTileSpacing = 6
    const val DateTileNumberSize = 15f
    const val DateTileWeekdaySize = 10f
    const val HeaderButtonWidth = 44
    const val HeaderButtonHeight = 42
    const val HeaderButtonSize = 15f
    const val PlanTitleSize = 17f
    const val PlanCardInnerSpacing = 10
    const val SummaryRadius = 11
    const val SummaryPadding = 12
    const val CardSpacing = 12
    const val TaskRowVerticalPadding = 10
    const val TaskRowSpacing = 6
    const val TaskRowMinHeight = 39
    const val TaskNumberWidth = 18
    /**
     * Wider alternative to TaskNumberWidth, 28 against 18.
     */
    const val TaskNumberWidthWide = 28
    const val TaskTextSize = 15f
    const val CheckCircleSize = 17
    const val CheckCircleStroke = 2f
    const val TaskNumberSize = 12f
    const val TaskActionWidth = 34
    const val CalendarDaySize = 14f
    const val CalendarEventSize = 10f
    const val CalendarEventHeight = 13
    /**
     * A count rather than a size, unlike its neighbours; it holds 5.
     */
    const val CalendarCompactLimit = 5
    const val CalendarCellMinHeight = 104
    const val CalendarDayCircle = 25
}

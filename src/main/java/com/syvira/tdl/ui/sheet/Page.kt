/*
 * Five sheet pages: main, calendar and three repeat-related pages, private to this file.
 */
package com.syvira.tdl.ui.sheet

private enum class Page {
    Main,
    Calendar,
    RepeatUnit,
    RepeatInterval,
    RepeatLarge
}

/*
 * Defines the fixed set of top-level screens as singleton route objects.
 */
package com.syvira.tdl

sealed interface Route {
    data object Home : Route
    data object Calendar : Route
    data object Search : Route
    data object Settings : Route
}

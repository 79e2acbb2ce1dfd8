/*
 * Builds a new TodayWidget on every call, visible only within this file.
 */
package com.syvira.tdl.ui

import com.syvira.tdl.widget.TodayWidget

private fun getTodayWidgetInstance(): TodayWidget = TodayWidget()

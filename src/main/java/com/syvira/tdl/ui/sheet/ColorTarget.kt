/*
 * Two choices for where a picked color applies: Repeat or Anniversary.
 */
package com.syvira.tdl.ui.sheet

enum class ColorTarget {
    Repeat,
    Anniversary
}

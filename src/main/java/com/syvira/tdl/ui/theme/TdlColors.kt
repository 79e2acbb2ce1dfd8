/*
 * Holds the app's fixed palette as ARGB Compose colors, with light and dark pairs for page, card
 * and idle tile backgrounds.
 */
package com.syvira.tdl.ui.theme

import androidx.compose.ui.graphics.Color

object TdlColors {
    val SelectionInk = Color(0xFF182128)
    val SelectionPaper = Color(0xFFFFFFFF)
    val BadgeRed = Color(0xFFE0332B)
    val BadgeGray = Color(0xFF61666E)
    val PageLight = Color(0xFFF5F6F7)
    val PageDark = Color(0xFF111315)
    val CardLight = Color(0xFFFFFFFF)
    val CardDark = Color(0xFF1C1F22)
    val TileIdleLight = Color(0xFFF2F2F2)
    val TileIdleDark = Color(0xFF26292D)
    val AccentBlue = Color(0xFF0071E3)
}

/*
 * Serializable calendar record whose argb keeps only the colour's low 24 hex bits under full
 * alpha, so "#FF3B30" gives 0xFFFF3B30.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeCalendar(
    val id: String,
    val name: String,
    val color: String,
    val version: Int = 0
) {
    // Hex colour as opaque ARGB; falls back to 0x0071E3 when the colour can't be parsed.
    val argb: Long get() = 0xFF000000L or ((color.removePrefix("#").toLongOrNull(16) ?: 0x71E3L) and 0xFFFFFFL)
}

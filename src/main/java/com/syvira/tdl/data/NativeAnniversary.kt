/*
 * Holds a serializable anniversary record and renders its month, day and optional year as a
 * Chinese date label, choosing the calendar prefix from the calendar string.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeAnniversary(
    val id: String,
    val version: Int = 0,
    val name: String,
    val calendar: String = "solar",
    val year: Int? = null,
    val month: Int,
    val day: Int,
    val advances: List<Int> = emptyList(),
    val visible: Boolean = true,
    val startDate: String? = null,
    val legacyID: String? = null
) {
    /**
     * Only the exact string "lunar" counts as lunar.
     */
    val isLunar: Boolean get() = calendar == "lunar"

    val dateLabel: String
        get() {
            val sb = StringBuilder()
            // Any other calendar value, including the default "solar", gets the 公历 prefix.
            sb.append(if (isLunar) "农历" else "公历")
            // The year part is skipped when year is null, so lunar month 8 day 15 without a year
            // gives 农历8月15日.
            if (year != null) sb.append("${year}年")
            sb.append("${month}月${day}日")
            return sb.toString()
        }
}

/*
 * Serializable repeat rule of a unit string and interval, shown as a Chinese label, with per-scope
 * unit choices in the companion.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeRepeatRule(val unit: String, val interval: Int) {
    /**
     * Intervals above 1 include the number, e.g. weekly with 3 gives 每 3 周; unknown units such as
     * "none" give 不循环.
     */
    val label: String
        get() = when (unit) {
            "daily" -> if (interval > 1) "每 $interval 天" else "每天"
            "weekly" -> if (interval > 1) "每 $interval 周" else "每周"
            "monthly" -> if (interval > 1) "每 $interval 月" else "每月"
            "quarterly" -> if (interval > 1) "每 $interval 季度" else "每季度"
            "yearly" -> if (interval > 1) "每 $interval 年" else "每年"
            else -> "不循环"
        }

    companion object {
        /**
         * Daily scope offers every unit; week and month scopes offer only "none" or their own
         * unit.
         */
        fun options(scope: PlanScope) = when (scope) {
            PlanScope.DAILY -> listOf("none" to "不循环", "daily" to "天", "weekly" to "周", "monthly" to "月", "quarterly" to "季度", "yearly" to "年")
            PlanScope.WEEK -> listOf("none" to "不循环", "weekly" to "周")
            PlanScope.MONTH -> listOf("none" to "不循环", "monthly" to "月")
        }
    }
}

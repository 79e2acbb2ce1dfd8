/*
 * The three plans a task belongs to, serialized as their lowercase names.
 */
package com.syvira.tdl.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlanScope {
    @SerialName("daily") DAILY,
    @SerialName("week") WEEK,
    @SerialName("month") MONTH
}

/*
 * Holds a serializable account profile whose optional fields default to null or false, and derives
 * a display label from its access state.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class LabProfile(
    val account: String,
    val displayName: String? = null,
    val customDisplayName: String? = null,
    val maskedPhone: String? = null,
    val trialEndsAt: Double? = null,
    val canEdit: Boolean = false,
    val accessStatus: String? = null,
    val subscriptionEndsAt: Double? = null,
    val billingAvailable: Boolean? = null
) {
    /**
     * Known statuses get fixed labels; any other value, null included, falls back to a label
     * chosen by canEdit.
     */
    val accessLabel: String
        get() = when (accessStatus) {
            "subscribed" -> "已订阅"
            "complimentary" -> "已开通"
            "trial" -> "免费试用中"
            "expired" -> "试用已结束"
            else -> if (canEdit) "可用" else "未开通"
        }
}

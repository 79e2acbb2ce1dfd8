/*
 * Bundles a token string with a LabProfile into one serializable value.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires LabProfile to be serializable as well.
 */
@Serializable
data class LabSession(
    val token: String,
    val profile: LabProfile,
)

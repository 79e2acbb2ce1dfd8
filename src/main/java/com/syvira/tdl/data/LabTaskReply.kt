/*
 * Serializable wrapper carrying a single task, which decoding requires to be present.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class LabTaskReply(
    val task: LabTask,
)

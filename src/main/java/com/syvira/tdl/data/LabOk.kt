/*
 * Serializable reply of calls that only report success.
 */
package com.syvira.tdl.data

import kotlinx.serialization.Serializable

@Serializable
data class LabOk(val ok: Boolean = false)

/*
 * Immutable record of a run's timestamps, outcome, message, counts and uploaded bytes.
 */
package com.belvovel.chatvault.ui

data class Last(
    val runAt: Long,
    val ok: Boolean,
    val message: String,
    val successAt: Long,
    val onPhone: Int,
    val uploaded: Int,
    val uploadedBytes: Long,
)

package com.belvovel.chatvault.sync

/**
 * ok can be true while failed is above zero; the run finished but some files were not sent.
 */
data class SyncResult(
    val ok: Boolean,
    val message: String,
    val onPhone: Int = 0,
    /** Files uploaded in this run. */
    val uploaded: Int = 0,
    val uploadedBytes: Long = 0L,
    val failed: Int = 0,
    /** The run was stopped by cancellation. */
    val cancelled: Boolean = false,
    /**
     * True when the run failed for a reason a later run may get past,
     * such as a lost connection.
     */
    val retryable: Boolean = false,
)

package com.belvovel.chatvault.sync

enum class Phase { SCANNING, CHECKING, UPLOADING, FINISHING }

/** Where a run is: files and bytes sent so far of those to send, and the file being sent. */
data class Progress(
    val phase: Phase,
    val filesDone: Int = 0,
    val filesTotal: Int = 0,
    val bytesDone: Long = 0L,
    val bytesTotal: Long = 0L,
    val current: String = "",
    /** Files found so far while scanning. */
    val found: Int = 0,
)

package com.belvovel.chatvault.sync

import java.io.InputStream

/** One file of the folder: its path relative to the folder, its size, and the source's id for it. */
data class Entry(val path: String, val size: Long, val id: String = path)

/** The files found; complete is false when the listing stopped early or missed a folder. */
data class Listing(val files: List<Entry>, val complete: Boolean)

/** A folder that a run backs up. */
interface FileSource {
    fun list(onFound: (Int) -> Unit, cancelled: () -> Boolean): Listing

    fun open(entry: Entry): InputStream
}

/** Which files go first, and which are videos. */
object Rules {
    private val VIDEO = setOf("mp4", "3gp", "mkv", "mov", "webm", "avi", "m4v")

    fun isVideo(path: String) = path.substringAfterLast('.', "").lowercase() in VIDEO

    /** The chats' databases first, then other media, videos last. */
    fun rank(path: String) = when {
        "Databases/" in path -> 0
        isVideo(path) -> 2
        else -> 1
    }
}

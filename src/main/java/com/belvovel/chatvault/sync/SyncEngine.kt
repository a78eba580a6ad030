/*
 * Lists the chosen folder while reporting scan progress, drops video when asked, and asks the
 * server through api.plan which paths need sending. The paths the server names are uploaded in
 * rank-then-path order through upload(), which makes up to three tries per file with growing
 * pauses. Counters in run track successes, failures and the current streak of network failures,
 * and five in a row end the loop. Once the loop ends, however it ends, api.finish gets every
 * listed path and the counts. Its outcome and the loop's flags then pick a single SyncResult.
 */
package com.belvovel.chatvault.sync

import java.io.IOException
import java.io.InputStream

/**
 * Uploads the files of a chosen folder one at a time, ordered by
 * [Rules.rank] and then by path, reporting progress as it goes.
 *
 * Video is left out unless [includeVideos] is set. Each file gets a few
 * attempts; a run of network failures ends the sync early.
 */
class SyncEngine(
    private val api: Api,
    private val account: String,
    private val source: FileSource,
    private val includeVideos: Boolean = true,
    private val cancelled: () -> Boolean = { false },
    private val retryDelayMs: Long = 1000L,
    private val log: (String) -> Unit = {},
    private val onProgress: (Progress) -> Unit = {},
) {
    /** How one file ended. */
    private sealed interface Outcome {
        data object Ok : Outcome

        /** The file could not be opened. Retrying is pointless. */
        data object Gone : Outcome

        /**
         * network tells run whether this failure adds to the streak of connection failures; it is
         * false for a 4xx refusal.
         */
        data class Failed(val error: IOException, val network: Boolean) : Outcome

        data object Stopped : Outcome
    }

    fun run(): SyncResult {
        onProgress(Progress(Phase.SCANNING))
        val listing = source.list(
            onFound = { found -> onProgress(Progress(Phase.SCANNING, found = found)) },
            cancelled = cancelled,
        )
        // A cancel during scanning returns here, before the server is contacted at all.
        if (cancelled()) return SyncResult(ok = false, message = "Stopped", cancelled = true)

        val all = listing.files
        // An empty listing counts as a failure, not as everything being backed up.
        if (all.isEmpty()) return SyncResult(ok = false, message = "No files found in the chosen folder")

        // all stays the full listing because it supplies onPhone and filesOnPhone for finish,
        // while only wanted goes to plan.
        val wanted = if (includeVideos) all else all.filterNot { Rules.isVideo(it.path) }

        onProgress(Progress(Phase.CHECKING, found = all.size))
        val plan = try {
            api.plan(account, wanted)
        } catch (e: IOException) {
            // retryable is true for a plain IOException and false for an ApiException, which
            // carries an HTTP status.
            return SyncResult(
                ok = false,
                message = Api.explain(e),
                onPhone = all.size,
                retryable = e !is ApiException,
            )
        }

        // Only paths named in plan.upload are sent, and files of equal rank go in path order, so
        // the order is stable across runs.
        val need = wanted.filter { it.path in plan.upload }.sortedWith(
            compareBy({ Rules.rank(it.path) }, { it.path }),
        )
        val totalBytes = need.sumOf { it.size }

        var done = 0
        var uploaded = 0
        var uploadedBytes = 0L
        var bytesDone = 0L
        var failed = 0
        var consecutive = 0
        var giveUp: IOException? = null
        var stopped = false

        for (e in need) {
            if (cancelled()) {
                stopped = true
                break
            }
            // bytesDone counts every file already passed, failed ones included. The callback adds
            // the bytes sent so far of the current file, so after a 300-byte file and 100 bytes of
            // the next, it reports 400.
            onProgress(Progress(Phase.UPLOADING, done, need.size, bytesDone, totalBytes, e.path))

            val outcome = upload(e) { n ->
                onProgress(Progress(Phase.UPLOADING, done, need.size, bytesDone + n, totalBytes, e.path))
            }
            when (outcome) {
                Outcome.Ok -> {
                    uploaded++
                    uploadedBytes += e.size
                    // Only a success resets the streak; Gone leaves it alone, so network, Gone,
                    // network counts 2.
                    consecutive = 0
                }
                Outcome.Gone -> failed++
                Outcome.Stopped -> {
                    stopped = true
                    break
                }
                is Outcome.Failed -> {
                    // A 4xx failure resets the streak to 0.
                    failed++
                    consecutive = if (outcome.network) consecutive + 1 else 0
                    // Five uploads in a row died of the connection, so stop here
                    if (consecutive >= 5) {
                        // The break skips done++, so the file that broke the streak is not counted
                        // as done; the same holds for Stopped.
                        giveUp = outcome.error
                        break
                    }
                }
            }
            done++
            bytesDone += e.size
        }

        // Finishing runs even after a stop or a give-up, so the server still gets the partial
        // counts.
        onProgress(Progress(Phase.FINISHING, done, need.size, bytesDone, totalBytes))
        val finishError = try {
            api.finish(
                account,
                filesOnPhone = all.map { it.path },
                complete = listing.complete,
                syncId = plan.syncId,
                uploaded = uploaded,
                uploadedBytes = uploadedBytes,
            )
            null
        } catch (e: IOException) {
            e
        }

        val base = SyncResult(
            ok = false,
            message = "",
            onPhone = all.size,
            uploaded = uploaded,
            uploadedBytes = uploadedBytes,
            failed = failed,
        )
        // The branch order sets precedence: a stop beats a give-up, which beats a finish error,
        // and ok is true only when none of these occurred.
        return when {
            stopped -> base.copy(
                message = "Stopped after $uploaded of ${need.size} files. The rest goes next time",
                cancelled = true,
            )
            giveUp != null -> base.copy(
                message = "Lost the server after $uploaded of ${need.size} files. ${Api.explain(giveUp)}",
                retryable = true,
            )
            finishError != null -> base.copy(
                message = Api.explain(finishError),
                retryable = finishError !is ApiException,
            )
            failed > 0 -> base.copy(
                ok = true,
                message = "Backed up $uploaded files. $failed could not be sent and will be retried next time",
            )
            // Reached when plan.upload matched nothing to send.
            uploaded == 0 -> base.copy(ok = true, message = "Everything is already backed up")
            else -> base.copy(
                ok = true,
                message = "Backed up $uploaded new ${if (uploaded == 1) "file" else "files"}",
            )
        }
    }

    // Returns Gone at once if the file cannot be opened and Stopped on Cancelled or a cancel
    // during a pause. A 4xx ends in Failed(network = false); otherwise it is Ok, or Failed(network
    // = true) with the last error after three tries.
    private fun upload(e: Entry, onSent: (Long) -> Unit): Outcome {
        var last: IOException? = null
        repeat(MAX_ATTEMPTS) { attempt ->
            val input: InputStream = try {
                // The file is reopened on each try because use closed the previous stream.
                source.open(e)
            } catch (x: Exception) {
                log("cannot open ${e.path}: $x")
                return Outcome.Gone
            }
            // sent restarts at zero each try, so progress drops back when a retry begins.
            var sent = 0L
            try {
                input.use { stream ->
                    api.putFile(account, e, stream, cancelled) { n ->
                        sent += n
                        onSent(sent)
                    }
                }
                return Outcome.Ok
            } catch (x: Cancelled) {
                return Outcome.Stopped
            } catch (x: ApiException) {
                // A 4xx refusal will not change on another try.
                log("PUT ${e.path} (${e.size} bytes, $sent sent) try ${attempt + 1}: HTTP ${x.status} ${x.message}")
                // Other statuses, such as 500, fall through and are retried like I/O errors.
                if (x.status in 400..499) return Outcome.Failed(x, network = false)
                last = x
            } catch (x: IOException) {
                log("PUT ${e.path} (${e.size} bytes, $sent sent) try ${attempt + 1}: $x")
                last = x
            }
            // Wait, then send the whole file again.
            if (attempt < MAX_ATTEMPTS - 1 && !pause(retryDelayMs * (attempt + 1))) {
                // No pause follows the last try, and waits grow linearly: with 1000 ms they are
                // 1000 then 2000 ms.
                return Outcome.Stopped
            }
        }
        return Outcome.Failed(last ?: IOException("Upload failed"), network = true)
    }

    /** Sleep in small steps so a cancel is noticed at once. False if cancelled. */
    private fun pause(ms: Long): Boolean {
        var left = ms
        while (left > 0) {
            if (cancelled()) return false
            // left can go below zero on the last step, so 250 ms sleeps 100, 100, then 50.
            Thread.sleep(minOf(100, left))
            left -= 100
        }
        // Catches a cancel that came during the final sleep.
        return !cancelled()
    }

    companion object {
        /**
         * Counts all tries, not retries, so there are at most two pauses.
         */
        private const val MAX_ATTEMPTS = 3
    }
}

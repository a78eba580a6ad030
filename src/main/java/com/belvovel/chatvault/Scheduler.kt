package com.belvovel.chatvault

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.belvovel.chatvault.sync.Api
import com.belvovel.chatvault.sync.Phase
import com.belvovel.chatvault.sync.Progress
import com.belvovel.chatvault.sync.SyncEngine
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Starts, schedules and stops the backup run. */
object Scheduler {
    const val NOW = "backup-now"
    const val NIGHTLY = "backup-nightly"

    /** Set by [stop]; the running backup, whichever started it, ends when it sees it. */
    @Volatile
    internal var stopping = false

    /** Starts a backup now, unless one is already on its way. */
    fun runNow(ctx: Context) {
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(BackupWorker::class.java).build())
    }

    /** Sets the nightly backup from Prefs, around 3:30 am, or cancels it when nightly is off. */
    fun apply(ctx: Context) {
        val prefs = Prefs(ctx)
        val wm = WorkManager.getInstance(ctx)
        if (!prefs.nightly) {
            wm.cancelUniqueWork(NIGHTLY)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (prefs.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(prefs.chargingOnly)
            .build()
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 3)
            set(Calendar.MINUTE, 30)
            set(Calendar.SECOND, 0)
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(constraints)
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        wm.enqueueUniquePeriodicWork(NIGHTLY, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
    }

    /** Ends the running backup; the nightly schedule stays. */
    fun stop(ctx: Context) {
        stopping = true
        WorkManager.getInstance(ctx).cancelUniqueWork(NOW)
    }
}

/** Runs one backup of the chosen folder to the server, as Prefs set them. */
class BackupWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        if (!prefs.configured) return Result.failure()
        Scheduler.stopping = false
        Notes.ensureChannel(ctx)
        val start = Progress(Phase.SCANNING)
        setForegroundAsync(ForegroundInfo(Notes.ID_PROGRESS, Notes.build(ctx, start), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC))
        Status.progress.value = start
        val api = Api(prefs.serverUrl, prefs.token)
        val log: (String) -> Unit = { Log.i("ChatVault", it) }
        var noted = 0L
        val result = try {
            SyncEngine(
                api, prefs.account, SafSource(ctx, Uri.parse(prefs.treeUri)), prefs.includeVideos,
                cancelled = { isStopped || Scheduler.stopping }, log = log,
            ) { p ->
                Status.progress.value = p
                // The note changes at most twice a second; the panel follows every step.
                if (System.currentTimeMillis() - noted > 500) {
                    noted = System.currentTimeMillis()
                    Notes.progress(ctx, p)
                }
            }.run().also { r ->
                if (r.ok) {
                    try {
                        Contacts.backup(ctx, prefs, api)
                    } catch (e: IOException) {
                        log("contacts: $e")
                    }
                }
            }
        } finally {
            Status.progress.value = null
            Notes.clearProgress(ctx)
        }
        prefs.saveResult(result)
        Status.results.value++
        if (!result.ok && !result.cancelled) Notes.failed(ctx, result.message)
        return if (result.retryable) Result.retry() else Result.success()
    }
}

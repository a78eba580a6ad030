/*
 * Builds and posts the notifications for a backup run. Every progress update is posted under the
 * same id, so each call replaces the last one instead of stacking. Failures use a second id, so
 * clearing the progress notification leaves the failure note in place. All notifications are built
 * on the CHANNEL channel, so ensureChannel has to run before anything is posted on Android 8 and
 * later. Posting is skipped when the notification permission is missing, but cancelling is not.
 */
package com.belvovel.chatvault

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belvovel.chatvault.sync.Phase
import com.belvovel.chatvault.sync.Progress

/** Notifications for a backup run: ongoing progress while it runs, and a note when it fails. */
object Notes {
    /**
     * Both progress and clearProgress use this id, which is how a new update overwrites the old
     * notification.
     */
    const val ID_PROGRESS = 1
    private const val ID_RESULT = 2
    private const val CHANNEL = "backup"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, so calling this before every post does
        // no harm.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, ctx.getString(R.string.channel_backup), NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
    }

    /** One plain-words line describing where the run is. */
    fun line(ctx: Context, p: Progress): String = when (p.phase) {
        // When found is 0 the count is left out, so the text never says "0 so far".
        Phase.SCANNING -> if (p.found > 0)
            "Looking through your files (${"%,d".format(p.found)} so far)" else "Looking through your files"
        Phase.CHECKING -> "Asking the server what is new"
        Phase.UPLOADING -> {
            // "%,d" groups digits using the default locale, so 12345 files are shown as "12,345".
            val f = "${"%,d".format(p.filesDone)} of ${"%,d".format(p.filesTotal)} files"
            "$f · ${size(ctx, p.bytesDone)} of ${size(ctx, p.bytesTotal)}"
        }
        Phase.FINISHING -> "Finishing up"
    }

    /** Short human-readable byte size. */
    fun size(ctx: Context, bytes: Long): String = Formatter.formatShortFileSize(ctx, bytes)

    fun build(ctx: Context, p: Progress): Notification {
        val b = base(ctx)
            .setContentTitle("Backing up your chats")
            .setContentText(line(ctx, p))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // The bytesTotal > 0 check prevents dividing by zero. Every other phase shows an
        // indeterminate bar.
        if (p.phase == Phase.UPLOADING && p.bytesTotal > 0) {
            // Multiplying before dividing keeps the precision. For example, 250,000 of 1,000,000
            // bytes gives 250 of 1000. coerceIn keeps the value in range if bytesDone is greater
            // than bytesTotal.
            b.setProgress(1000, ((p.bytesDone * 1000) / p.bytesTotal).toInt().coerceIn(0, 1000), false)
        } else {
            b.setProgress(0, 0, true)
        }
        return b.build()
    }

    fun progress(ctx: Context, p: Progress) {
        // Without permission the update is dropped silently rather than failing.
        if (!canPost(ctx)) return
        ctx.getSystemService(NotificationManager::class.java).notify(ID_PROGRESS, build(ctx, p))
    }

    /**
     * This is not gated by canPost, because cancelling needs no permission.
     */
    fun clearProgress(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(ID_PROGRESS)
    }

    fun failed(ctx: Context, message: String) {
        if (!canPost(ctx)) return
        val n = base(ctx)
            .setContentTitle("Backup did not finish")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        // The failure uses its own id, so clearProgress does not remove it. setAutoCancel
        // dismisses it when tapped.
        ctx.getSystemService(NotificationManager::class.java).notify(ID_RESULT, n)
    }

    /**
     * Both notification types use this shared builder, and tapping either one opens MainActivity.
     * Both use the same request code, 0, so they share one PendingIntent, which
     * FLAG_UPDATE_CURRENT refreshes.
     */
    private fun base(ctx: Context) = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentIntent(
            PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        )

    /** Android 13+ asks first; until it's granted a notification cannot appear. */
    private fun canPost(ctx: Context) = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
}

/*
 * Shows the app's top-level screens and the home screen, where a backup is started, watched and
 * stopped. AppRoot keeps the current screen in saveable state and passes Prefs and callbacks down
 * to each screen. HomeScreen reads live progress and a result counter from the Status flows, and
 * reads the last run's outcome from Prefs. Start requests go through start(), which sets a local
 * pending flag before Scheduler.runNow. That flag is cleared when progress first arrives, or after
 * 15 seconds. The helpers at the end build the status and schedule text from Prefs.
 */
package com.belvovel.chatvault.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.belvovel.chatvault.Notes
import com.belvovel.chatvault.Prefs
import com.belvovel.chatvault.Scheduler
import com.belvovel.chatvault.Status
import com.belvovel.chatvault.ViewerActivity
import com.belvovel.chatvault.sync.Phase
import com.belvovel.chatvault.sync.Progress
import kotlinx.coroutines.delay

@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    var screen by rememberSaveable {
        // The first screen is chosen once, from prefs.configured. rememberSaveable keeps the
        // current screen across configuration changes, so later changes to Prefs do not move the
        // user.
        mutableStateOf(if (prefs.configured) Screen.HOME else Screen.SETUP)
    }
    // Set when setup finishes, so the app opens the backup running.
    var autoStart by rememberSaveable { mutableStateOf(false) }

    when (screen) {
        // The setup callback's Boolean becomes autoStart. When it is true, HomeScreen starts a
        // backup as soon as it appears.
        Screen.SETUP -> SetupScreen(prefs, 0, false, null) { go ->
            autoStart = go
            screen = Screen.HOME
        }
        Screen.HOME -> HomeScreen(
            prefs, autoStart,
            { autoStart = false },
            { screen = Screen.SETTINGS },
        )
        Screen.SETTINGS -> SettingsScreen(
            prefs, { screen = Screen.HOME },
            { screen = Screen.SERVER }, { screen = Screen.FOLDER },
        )
        // SERVER and FOLDER reuse SetupScreen with 0 or 1, true and a back callback. On finish,
        // both call Scheduler.apply before returning to Settings.
        Screen.SERVER -> SetupScreen(
            prefs, 0, true, { screen = Screen.SETTINGS },
        ) { Scheduler.apply(ctx); screen = Screen.SETTINGS }
        Screen.FOLDER -> SetupScreen(
            prefs, 1, true, { screen = Screen.SETTINGS },
        ) { Scheduler.apply(ctx); screen = Screen.SETTINGS }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    prefs: Prefs,
    autoStart: Boolean,
    onAutoStarted: () -> Unit,
    onSettings: () -> Unit,
) {
    val ctx = LocalContext.current
    // A null progress is read throughout this file as no backup running. It decides busy, the
    // panel layout and when the last result is re-read.
    val progress by Status.progress.collectAsState()
    // tick's value is never shown. It is only used as a key, so a change in it re-runs the effects
    // and reloads below.
    val tick by Status.results.collectAsState()
    // Set on tap so the send button learns of a backup before the worker has
    // even reported its first progress.
    var pending by remember { mutableStateOf(false) }
    var confirmData by remember { mutableStateOf(false) }

    // The callback ignores whether permission was granted and always calls Scheduler.runNow.
    val askNotify = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { Scheduler.runNow(ctx) }

    // pending is set before anything else so the button disables on the same tap, before the
    // permission dialog or the worker responds.
    fun start() {
        pending = true
        // Posting notifications needs permission on Android 13+. The backup
        // starts whatever the answer is.
        val needPermission = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        // Below API 33, or when permission is already granted, the backup runs directly with no
        // prompt.
        if (needPermission) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        else Scheduler.runNow(ctx)
    }

    // Start right away when setup asked for it.
    LaunchedEffect(autoStart) {
        if (autoStart) {
            // autoStart is cleared before start(). Because it is saveable, a recreated screen
            // would otherwise run this effect again with true and start a second backup.
            onAutoStarted()
            start()
        }
    }
    // Any change in a key cancels the running effect, including its delay. For example, tapping at
    // t=0 with no report clears pending at 15 s. If progress arrives at 2 s, the effect restarts
    // and clears pending at once. A tick change during the wait restarts the 15 s count.
    LaunchedEffect(pending, progress != null, tick) {
        if (pending && progress != null) pending = false
        // Safety net: if the worker never reports in, re-enable the button.
        if (pending) {
            delay(15000)
            pending = false
        }
    }

    // Re-read the last result whenever a backup finishes.
    val last = remember(tick, progress == null) {
        Last(
            prefs.lastRunAt, prefs.lastOk, prefs.lastMessage, prefs.lastSuccessAt,
            prefs.lastOnPhone, prefs.lastUploaded, prefs.lastUploadedBytes,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ChatVault", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Default.Settings, "Settings")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The stop callback goes to Scheduler.stop. The panel only shows the Stop button while
            // progress is non-null.
            StatusPanel(progress, last) { Scheduler.stop(ctx) }

            // busy covers both a running backup and the gap between a tap and the first progress
            // report.
            val busy = progress != null || pending
            Button(
                onClick = { if (prefs.wifiOnly && metered(ctx)) confirmData = true else start() },
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                // "Starting…" appears only during that gap. Once progress arrives, the button
                // stays disabled but shows its normal label.
                Text(if (pending && progress == null) "Starting…" else "Back up now")
            }

            OutlinedButton(
                onClick = { ctx.startActivity(Intent(ctx, ViewerActivity::class.java)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                Icon(Icons.Default.Lock, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("View on phone")
            }

            Muted(scheduleLine(prefs), Modifier.padding(horizontal = 4.dp))
            Muted(
                "Server: ${prefs.serverUrl}  ·  backup name: ${prefs.account}",
                Modifier.padding(horizontal = 4.dp),
            )
        }
    }

    // Confirming runs the same start() as the button, so pending and the notification permission
    // check still apply.
    if (confirmData) {
        AlertDialog(
            onDismissRequest = { confirmData = false },
            title = { Text("Use mobile data?") },
            text = { Text("You are on mobile data, not Wi-Fi. Back up over it?") },
            confirmButton = {
                TextButton(onClick = { confirmData = false; start() }) { Text("Back up") }
            },
            dismissButton = {
                TextButton(onClick = { confirmData = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The cases are checked in order: a running backup, then a run that has never happened (runAt of
 * 0), then the last recorded result.
 */
@Composable
private fun StatusPanel(progress: Progress?, last: Last, onStop: () -> Unit) {
    val ctx = LocalContext.current
    Panel {
        when {
            progress != null -> {
                Text("Backing up", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(6.dp))
                Muted(Notes.line(ctx, progress))
                Spacer(Modifier.height(14.dp))
                // A determinate bar is shown only while uploading with a known total. For example,
                // 300 of 1,200 bytes gives 0.25. coerceIn keeps the value within 0 to 1 if
                // bytesDone exceeds bytesTotal. All other phases get an indeterminate bar.
                if (progress.phase == Phase.UPLOADING && progress.bytesTotal > 0) {
                    LinearProgressIndicator(
                        progress = {
                            (progress.bytesDone.toFloat() / progress.bytesTotal).coerceIn(0f, 1f)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (progress.current.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Only the last path segment is shown, so "a/b/c.jpg" becomes "c.jpg". A
                    // string with no slash is shown whole.
                    Text(
                        progress.current.substringAfterLast('/'),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                TextButton(onClick = onStop, modifier = Modifier.align(Alignment.End)) {
                    Text("Stop")
                }
            }

            // A runAt of 0 is taken to mean no run has been recorded.
            last.runAt == 0L -> {
                Text("Not backed up yet", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(6.dp))
                Muted(
                    "Tap Back up now to send your chats, photos, stickers and voice notes to your server. " +
                        "The first run can take a while. After that only new files are sent."
                )
            }

            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (last.ok) Icons.Default.CheckCircle else Icons.Default.Warning,
                        null,
                        Modifier.size(30.dp),
                        tint = if (last.ok) Tone.ok else Tone.warn,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            if (last.ok) "Backed up" else "Last backup did not finish",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Muted(ago(last.runAt))
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(last.message, style = MaterialTheme.typography.bodyMedium)
                if (last.uploaded > 0) {
                    // "%,d" groups digits using the default locale, so 12345 shows as "12,345" in
                    // English.
                    Muted("${"%,d".format(last.uploaded)} sent this time (${Notes.size(ctx, last.uploadedBytes)})")
                }
                if (last.onPhone > 0) {
                    Muted("${"%,d".format(last.onPhone)} files in your WhatsApp folder")
                }
                // The last complete backup is shown only after a failed run, and only if a success
                // time has been recorded.
                if (!last.ok && last.successAt > 0) {
                    Muted("Last complete backup: " + ago(last.successAt))
                }
            }
        }
    }
}

/**
 * Any gap under a minute, including a time in the future (a negative gap), gives "Just now". Other
 * gaps are formatted by DateUtils with minute resolution relative to now, for example "5 minutes
 * ago".
 */
private fun ago(time: Long): String {
    val now = System.currentTimeMillis()
    if (now - time < 60_000) return "Just now"
    return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString()
}

/**
 * Optional phrases are appended in a fixed order. With both wifiOnly and chargingOnly set, the
 * sentence ends "around 3:30 am on Wi-Fi while charging." The time is fixed text here and is not
 * read from Prefs.
 */
private fun scheduleLine(prefs: Prefs): String {
    if (!prefs.nightly) {
        return "Nightly backup is off. Back up by hand, or turn it on in Settings."
    }
    val wifi = if (prefs.wifiOnly) " on Wi-Fi" else ""
    val charge = if (prefs.chargingOnly) " while charging" else ""
    return "Backs up by itself every night around 3:30 am$wifi$charge."
}

/**
 * If the ConnectivityManager service is null, the network is treated as unmetered, so the mobile
 * data confirmation is skipped.
 */
private fun metered(ctx: Context): Boolean {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    return cm?.isActiveNetworkMetered ?: false
}

/*
 * Draws a setup flow with three steps: connecting to a server, choosing the WhatsApp folder
 * through the system folder picker, and picking backup options. SetupScreen keeps the current step
 * index and shows one step composable at a time. Each step's forward action either moves the index
 * on or, in single mode, ends the flow through onDone. All three steps share the same Prefs. The
 * folder step writes the chosen folder into prefs as soon as a valid one is picked, and the
 * options step hands prefs to Options, then runs Scheduler.apply before calling onDone.
 */
package com.belvovel.chatvault.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belvovel.chatvault.Prefs
import com.belvovel.chatvault.SafSource
import com.belvovel.chatvault.Scheduler
import com.belvovel.chatvault.sync.Api
import kotlinx.coroutines.launch

/**
 * The setup wizard: server, folder, then backup options.
 *
 * With [single] set, only the step at [firstStep] is walked and finishing it calls [onDone] (false).
 * The options step calls [onDone] with true from "finish" and false from "skip".
 */
@Composable
fun SetupScreen(prefs: Prefs, firstStep: Int, single: Boolean, onCancel: (() -> Unit)?, onDone: (startFirstBackup: Boolean) -> Unit) {
    // The step index is saveable, so a rotation keeps the user on the same step. The when below
    // maps 0 to the server step, 1 to the folder step, and any other value to the options step.
    var step by rememberSaveable { mutableIntStateOf(firstStep) }
    // Back goes to the previous step rather than dropping straight out of setup.
    BackHandler(enabled = step > firstStep || onCancel != null) {
        // Back steps down only as far as firstStep, then calls onCancel. When onCancel is null and
        // step equals firstStep, the handler is disabled and the system back behaviour applies
        // instead.
        if (step > firstStep) step-- else onCancel?.invoke()
    }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(if (single) "Settings" else "Set up ChatVault", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (onCancel != null) IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The counter is one-based, so step 0 shows "Step 1 of 3". It is hidden in single mode
            // because only one step is walked.
            if (!single) Text("Step ${step + 1} of 3", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)

            when (step) {
                // In single mode the server step ends the whole screen with onDone(false) instead
                // of moving to the folder step.
                0 -> ServerStep(prefs) { if (single) onDone(false) else step = 1 }
                // The button label follows the mode: "Done" when this step is the only one shown,
                // "Next" when another step follows.
                1 -> FolderStep(prefs, if (single) "Done" else "Next") { if (single) onDone(false) else step = 2 }
                else -> OptionsStep(prefs, onDone)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Holds editable copies of the server address, token and account, and enables Connect only when
 * all three are usable. A tap hands the work to serverStepConnect and shows whatever problem text
 * comes back.
 */
@Composable
private fun ServerStep(prefs: Prefs, onNext: () -> Unit) {
    // This scope belongs to this composable, so a connect attempt still running is cancelled if
    // the step leaves the screen.
    val scope = rememberCoroutineScope()
    // These three fields start from prefs and survive a rotation. Typing here changes only the
    // local copies, not prefs.
    var url by rememberSaveable { mutableStateOf(prefs.serverUrl) }
    var token by rememberSaveable { mutableStateOf(prefs.token) }
    var account by rememberSaveable { mutableStateOf(prefs.account) }
    // busy and error use plain remember rather than rememberSaveable, so both reset to false and
    // null after a configuration change.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // These values are recomputed on every recomposition. The normalized address, not the raw
    // text, is what the http warning and the connect call use.
    val fixedUrl = Api.normalizeUrl(url)
    val accountOk = Api.ACCOUNT.matches(account)

    Text("Connect to your server", style = MaterialTheme.typography.headlineSmall)
    Muted(
        "ChatVault sends your backup to a server you run yourself. Enter its address and the " +
        "access token you set on it.",
    )

    // The input is trimmed on every keystroke, so leading and trailing spaces can never be typed.
    // Any edit also clears the previous error.
    OutlinedTextField(url, { url = it.trim(); error = null }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Server address") }, placeholder = { Text("http://192.168.1.20:8787") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next))

    OutlinedTextField(token, { token = it.trim(); error = null }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Token") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next))

    // The account is lowercased as it is typed, so "Home" becomes "home" before the ACCOUNT
    // pattern checks it.
    OutlinedTextField(account, { account = it.trim().lowercase(); error = null }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Account") }, singleLine = true,
        isError = !accountOk,
        supportingText = { Text("Letters, numbers, _ . - only") },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done))

    // Plain http to an internet address only gets a warning, not a refusal.
    if (Api.isPlainHttpToInternet(fixedUrl)) {
        Notice("This address is not encrypted (http). That is fine on your home Wi-Fi. Use an https address " +
               "if the server can be reached from the internet.")
    }
    error?.let { Notice(it, true) }

    // Requiring !busy keeps a second tap from starting another connect while one is running.
    val enabled = !busy && url.isNotBlank() && token.isNotBlank() && accountOk
    Button(
        onClick = {
            busy = true; error = null
            scope.launch {
                // problem starts as an empty string. If it is still empty after the call, that
                // counts as no error.
                val problem = mutableStateOf("")
                // The call gets onNext and wrapped copies of the current field values. The button
                // reads back only problem.
                serverStepConnect(fixedUrl, prefs, onNext, mutableStateOf(token), mutableStateOf(busy), mutableStateOf(account), problem)
                // busy is cleared once the call returns, whatever the outcome, and any problem
                // text becomes the visible error.
                busy = false; error = problem.value.ifEmpty { null }
            }
        },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text(if (busy) "Connecting…" else "Connect") }
}

/**
 * Lets the user pick the WhatsApp folder, checks that it looks right, and stores the tree URI and
 * its label in prefs. After that, the step offers Next or a re-pick.
 */
@Composable
private fun FolderStep(prefs: Prefs, nextLabel: String, onNext: () -> Unit) {
    val ctx = LocalContext.current
    var label by remember { mutableStateOf(prefs.folderLabel) }
    // Both values are rebuilt from prefs. A rotation still shows the picked folder because prefs
    // were updated when it was chosen.
    var chosen by remember { mutableStateOf(prefs.treeUri.isNotEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }

    // A null URI means the picker was dismissed, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Only accept a folder that looks like WhatsApp's own data folder.
        if (!SafSource.looksLikeWhatsApp(ctx, uri)) {
            error = "That folder has no Databases or Media folder inside, so it is not WhatsApp's folder. " +
                    "Pick the folder named WhatsApp (or WhatsApp Business)."
            return@rememberLauncherForActivityResult
        }
        // Persistable read permission is taken only after the folder passes the check, and before
        // the URI is saved. This keeps access to a stored folder across app restarts.
        ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // prefs are written right away on pick, before Next is pressed. Going back from the next
        // step keeps the choice.
        prefs.treeUri = uri.toString()
        prefs.folderLabel = SafSource.label(uri)
        label = prefs.folderLabel
        chosen = true
        error = null
    }

    Text("Choose your WhatsApp folder", style = MaterialTheme.typography.headlineSmall)
    Muted(
        "Android only lets an app read this folder if you pick it yourself. " +
        "The picker opens in the right place: tap \"Use this folder\", then \"Allow\".",
    )

    Panel {
        Text("In the picker:", style = MaterialTheme.typography.labelLarge)
        Step("1", "Choose WhatsApp (or WhatsApp Business) as shown in the folder list.")
        Step("2", "If a WhatsApp folder is listed, open it and tap \"Use this folder\". Otherwise tap \"Use this folder\" and then \"Allow\".")
        Step("3", "If it will not open that folder, choose the media/shared folder above; the backup still has everything.")
    }

    if (chosen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(22.dp), tint = Tone.ok)
            Spacer(Modifier.width(10.dp))
            Text(label, style = MaterialTheme.typography.bodyLarge)
        }
    }
    error?.let { Notice(it, true) }

    // With no folder yet, the two buttons open the picker at the WhatsApp hint or the WhatsApp
    // Business hint (true). Once a folder is chosen, the picker can still be reopened from the
    // text button.
    if (chosen) {
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text(nextLabel) }
        TextButton(onClick = { picker.launch(SafSource.whatsAppHint()) },
            modifier = Modifier.fillMaxWidth()) { Text("Choose a different folder") }
    } else {
        Button(onClick = { picker.launch(SafSource.whatsAppHint()) },
            modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Choose WhatsApp folder") }
        TextButton(onClick = { picker.launch(SafSource.whatsAppHint(true)) },
            modifier = Modifier.fillMaxWidth()) { Text("Use WhatsApp Business instead") }
    }
}

@Composable
private fun OptionsStep(prefs: Prefs, onDone: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    Text("How should it back up?", style = MaterialTheme.typography.headlineSmall)
    Muted("You can change any of this later in Settings.")
    // Options receives prefs directly. The no-op onChange means this step does no extra work when
    // an option changes.
    Panel { Options(prefs, onChange = {}) }

    // Finish and Skip both run Scheduler.apply first, so the chosen options take effect either
    // way. They differ only in the flag passed to onDone.
    Button(
        onClick = { Scheduler.apply(ctx); onDone(true) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text("Finish") }
    TextButton(onClick = { Scheduler.apply(ctx); onDone(false) }, modifier = Modifier.fillMaxWidth()) {
        Text("Skip for now")
    }
}

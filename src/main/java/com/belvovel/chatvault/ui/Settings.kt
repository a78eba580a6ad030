/*
 * Draws the settings screen: a scrollable column of titled panels for server, WhatsApp folder,
 * backup options and about information, inside a scaffold whose top-bar arrow and system back both
 * call onBack. Taps on the server and folder rows go to the caller through onServer and onFolder,
 * so this screen does no navigation of its own. Values from prefs are read each time the screen is
 * composed.
 */
package com.belvovel.chatvault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belvovel.chatvault.Prefs
import com.belvovel.chatvault.Scheduler

@Composable
fun SettingsScreen(prefs: Prefs, onBack: () -> Unit, onServer: () -> Unit, onFolder: () -> Unit) {
    // Captured during composition so that the options callback, which is not composable, can pass
    // it to Scheduler.apply.
    val ctx = LocalContext.current
    // Sends the system back gesture to the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ChatVaultApp.Name) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = cBrand) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionTitle("Server")
            Panel {
                LinkRow(prefs.serverUrl, "Backup name: ${prefs.account}", onServer)
            }
            SectionTitle("WhatsApp folder")
            Panel {
                val folderLabel = prefs.folderLabel
                // An empty label, such as before any folder is picked, shows "Not chosen yet"
                // instead of a blank row.
                LinkRow(folderLabel.ifEmpty { "Not chosen yet" }, "Tap to choose a different folder", onFolder)
            }
            SectionTitle("Backup")
            // The callback handed to Options re-applies the schedule through Scheduler.apply with
            // the captured context.
            Panel { Options(prefs) { Scheduler.apply(ctx) } }
            SectionTitle("About")
            Panel { About() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

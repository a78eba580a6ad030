package com.belvovel.chatvault

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belvovel.chatvault.ui.AppRoot
import com.belvovel.chatvault.ui.ChatVaultTheme

/** The app's start. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notes.ensureChannel(this)
        setContent { ChatVaultTheme { AppRoot() } }
    }
}

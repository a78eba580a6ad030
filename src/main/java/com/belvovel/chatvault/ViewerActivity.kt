package com.belvovel.chatvault

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** The server's view of this backup, signed in with the saved token. */
class ViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        val web = WebView(this)
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl("${prefs.serverUrl}/view/${prefs.account}", mapOf("Authorization" to "Bearer ${prefs.token}"))
    }
}

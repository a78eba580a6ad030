package com.belvovel.chatvault.ui

import androidx.compose.runtime.MutableState
import com.belvovel.chatvault.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tests the address with a health call and an accounts call, then saves the server, the token
 * and the account.
 */
internal suspend fun serverStepConnect(
    fixedUrl: String,
    prefs: Prefs,
    onNext: () -> Unit,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    account: MutableState<String>,
    error: MutableState<String>,
) {
    val problem = withContext(Dispatchers.IO) { serverStepProblem(fixedUrl, token) }
    // Cleared on both outcomes, before saving or showing the error.
    busy.value = false
    if (problem == null) {
        // Must run before the saves below, which overwrite the stored server and account it
        // compares against.
        if (fixedUrl != prefs.serverUrl || account.value != prefs.account) {
            // Server or account changed: forget the stored contacts hash.
            prefs.contactsHash = ""
        }
        prefs.serverUrl = fixedUrl
        prefs.token = token.value
        prefs.account = account.value
        onNext()
    } else {
        error.value = problem
    }
}

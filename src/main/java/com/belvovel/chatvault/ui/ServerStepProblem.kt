package com.belvovel.chatvault.ui

import androidx.compose.runtime.MutableState
import com.belvovel.chatvault.sync.Api
import org.json.JSONException

/** Null when the address speaks the ChatVault protocol, otherwise what is wrong. */
internal fun serverStepProblem(fixedUrl: String, token: MutableState<String>): String? =
    try {
        val api = Api(fixedUrl, token.value)
        // Both calls must succeed; a JSONException from either means the address is not a
        // ChatVault server.
        api.health()
        api.accounts()
        null
    } catch (x: JSONException) {
        "That address answered, but it is not a ChatVault server"
    } catch (x: Exception) {
        Api.explain(x)
    }

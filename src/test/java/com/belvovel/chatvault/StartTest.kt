/*
 * Checks which screen MainActivity opens on. A fresh launch shows step 1 of setup. A second
 * launch, after a server URL, a token and a tree URI have been saved in Prefs, shows the main
 * screen with no backup yet.
 */
package com.belvovel.chatvault

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnSetupUntilServerTokenAndFolderAreSet() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Step 1 of 3").assertExists()
            compose.onNodeWithText("Connect to your server").assertExists()
        }
        // The prefs are written between the two launches through the application context, so the
        // second launch reads them; the account is left unset.
        Prefs(ApplicationProvider.getApplicationContext()).apply {
            serverUrl = "http://localhost:8787"
            token = "t"
            treeUri = "content://com.android.externalstorage.documents/tree/primary%3AWhatsApp"
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Back up now").assertExists()
            compose.onNodeWithText("Not backed up yet").assertExists()
        }
    }
}

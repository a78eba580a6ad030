/*
 * Runs MainActivity's setup screens under Robolectric, with clicks and typing done through Compose
 * test nodes. Each test gets a fresh Fixture, whose server address, token, prefs and storage tree
 * the app is pointed at, and the Fixture is closed after the test. The steps are driven only
 * through visible texts and content descriptions. The results are checked in two places: the texts
 * the UI shows next, and the values the Fixture's prefs hold afterwards, such as the saved URL,
 * token, account, tree URI and video choice.
 */
package com.belvovel.chatvault

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.belvovel.chatvault.stubs.StorageProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The setup steps, from MainActivity, against the server and storage stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SetupTest {
    /**
     * The empty rule launches no activity of its own; ActivityScenario starts MainActivity and the
     * rule only finds and waits on its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test starts from its own Fixture.
     */
    private val fixture = Fixture()

    @After
    fun close() = fixture.close()

    @Test
    fun serverStepRefusesAWrongTokenAndSavesTheRightOne() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Server address").performTextReplacement(fixture.url.removePrefix("http://") + "/")
            // Typed with a capital letter, but expected to be saved as "phone.2".
            compose.onNodeWithText("Account").performTextReplacement("Phone.2")
            compose.onNodeWithText("Token").performTextReplacement("wrong")
            compose.onNodeWithText("Connect").performClick()
            // A refused token must keep the user on the server step with this message, which is
            // the text Api.explain gives for HTTP 401.
            compose.waitForText("The server refused the token. Check the token.")

            compose.onNodeWithText("Token").performTextReplacement(Fixture.TOKEN)
            compose.onNodeWithText("Connect").performClick()
            compose.waitForText("Choose your WhatsApp folder")
            assertEquals(listOf(fixture.url, Fixture.TOKEN, "phone.2"), fixture.prefs.run { listOf(serverUrl, token, account) })
        }
    }

    @Test
    fun settingsRowsOpenTheirStepsAndBackReturns() {
        // configure() returns the prefs it filled, as the folder test shows by blanking two of
        // their fields, so this launch starts past setup.
        fixture.configure()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText(fixture.url).performClick()
            compose.onNodeWithText("Connect to your server").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            // The version row shows that Back returned to settings rather than leaving the app.
            compose.onNodeWithText("Version 0.1.0").assertExists()
            compose.onNodeWithText("Tap to choose a different folder").performClick()
            compose.onNodeWithText("Choose your WhatsApp folder").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Backup name: whatsapp").assertExists()
        }
    }

    @Test
    fun folderStepKeepsAWhatsAppFolderThenFinishStartsTheFirstBackup() {
        // The final step waits for the first backup's result text, so the backup work has to
        // finish inside the test.
        fixture.runWorkAtOnce()
        // The server settings stay, but with the folder cleared the app opens on setup, and
        // Connect leads on to the folder step.
        fixture.configure().apply { treeUri = ""; folderLabel = "" }
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Server address").performTextReplacement(fixture.url)
            compose.onNodeWithText("Connect").performClick()
            compose.waitForText("Choose WhatsApp folder")

            // No picker runs: the open-tree request is read from Robolectric's record of started
            // activities, its action and initial hint are checked, and a tree URI under the
            // storage provider's authority is returned as RESULT_OK.
            fun pick(folder: String) {
                val asked = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
                assertEquals(SafSource.whatsAppHint(), asked.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI))
                val tree = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, folder)
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
            }
            compose.onNodeWithText("Choose WhatsApp folder").performClick()
            // Download has no Databases or Media folder inside, so it is refused and treeUri stays
            // empty.
            pick("primary:Download")
            compose.onNodeWithText("That folder has no Databases or Media folder inside", substring = true).assertExists()
            assertEquals("", fixture.prefs.treeUri)

            compose.onNodeWithText("Choose WhatsApp folder").performClick()
            pick("primary:Android/media")
            compose.onNodeWithText("Android/media").assertExists()
            assertEquals(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:Android/media").toString(), fixture.prefs.treeUri)
            // Exactly one persisted grant means the app took a persistable permission for the
            // accepted tree.
            assertEquals(1, activity.contentResolver.persistedUriPermissions.size)

            compose.onNodeWithText("Next").performClick()
            // After this click includeVideos must be false, so the first backup skips videos and
            // reports 2 new files, as SyncTest's first run with videos off does.
            compose.onNodeWithText("Include videos").performClick()
            assertFalse(fixture.prefs.includeVideos)
            compose.onNodeWithText("Finish").performClick()
            compose.waitForText("Backed up 2 new files")
        }
    }
}

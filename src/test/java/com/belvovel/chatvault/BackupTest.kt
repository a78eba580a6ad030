package com.belvovel.chatvault

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvovel.chatvault.ui.serverStepConnect
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The backup run from the home screen and WorkManager, against the server and storage stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class BackupTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val fixture = Fixture()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        fixture.runWorkAtOnce()
        fixture.configure()
    }

    @After
    fun close() = fixture.close()

    private fun tap(button: String, then: String, substring: Boolean = false) {
        compose.waitForText(button)
        compose.onNodeWithText(button).performClick()
        compose.waitForText(then, substring)
        // The button waits for the run's first report, or 15 s; the test's run ended within the tap.
        compose.mainClock.advanceTimeBy(16_000)
    }

    @Test
    fun backUpNowSendsWhatIsNewAndTellsHowItWent() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Backs up by itself every night around 3:30 am on Wi-Fi while charging.").assertExists()
            tap("Back up now", "Use mobile data?")
            tap("Back up", "Backed up 3 new files")
            compose.onNodeWithText("3 files in your WhatsApp folder").assertExists()
            assertEquals(5000L, fixture.stored("Media/WhatsApp Video/VID-1.mp4").length())

            fixture.prefs.wifiOnly = false
            tap("Back up now", "Everything is already backed up")

            fixture.stopServer()
            tap("Back up now", "Last backup did not finish")
            compose.onNodeWithText("Last complete backup: Just now").assertExists()
            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Backup did not finish", note.extras.getString(Notification.EXTRA_TITLE))
        }
    }

    @Test
    fun stopEndsTheRunningBackup() {
        for (i in 2..400) fixture.file("Media/WhatsApp Images/IMG-$i.jpg", 1000)
        ActivityScenario.launch(MainActivity::class.java).use {
            val run = thread { Scheduler.runNow(app) }
            tap("Stop", "Stopped after", substring = true)
            run.join()
            assertTrue(fixture.prefs.lastMessage, fixture.prefs.lastMessage.matches(Regex("Stopped after \\d+ of 402 files.*")))
        }
    }

    @Test
    fun nightlyBackupFollowsTheOptions() {
        fixture.prefs.chargingOnly = false
        Scheduler.apply(app)
        val wm = WorkManager.getInstance(app)
        val nightly = wm.getWorkInfosForUniqueWork(Scheduler.NIGHTLY).get().single()
        assertEquals(NetworkType.UNMETERED, nightly.constraints.requiredNetworkType)
        assertFalse(nightly.constraints.requiresCharging())
        assertEquals(TimeUnit.DAYS.toMillis(1), nightly.periodicityInfo!!.repeatIntervalMillis)
        val at = Calendar.getInstance().apply { timeInMillis += nightly.initialDelayMillis + 1000 }
        assertEquals(listOf(3, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        fixture.prefs.nightly = false
        Scheduler.apply(app)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(Scheduler.NIGHTLY).get().single().state)
    }

    @Test
    fun contactsGoWithABackupOnlyWhenChanged() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        fixture.prefs.contacts = true
        for ((name, number) in listOf("Ann" to "+1 555 0100", "Bob" to "+1 555 0101")) {
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })
        }
        val sent = File(fixture.data, "whatsapp/contacts.json")
        Scheduler.runNow(app)
        assertEquals("Ann", JSONArray(sent.readText()).getJSONObject(0).getString("name"))
        assertEquals(2, fixture.prefs.contactsCount)

        sent.delete()
        Scheduler.runNow(app)
        assertFalse(sent.exists())

        runBlocking {
            serverStepConnect(
                fixture.url, fixture.prefs, {}, mutableStateOf(Fixture.TOKEN), mutableStateOf(true), mutableStateOf("other"), mutableStateOf(""),
            )
        }
        Scheduler.runNow(app)
        assertEquals(2, JSONArray(File(fixture.data, "other/contacts.json").readText()).length())
    }

    @Test
    fun viewOnPhoneOpensTheServersViewSignedIn() {
        Scheduler.runNow(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("View on phone").performClick()
        }
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = shadowOf(viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        assertEquals("${fixture.url}/view/whatsapp", web.lastLoadedUrl)

        val page = URL(web.lastLoadedUrl).openConnection() as HttpURLConnection
        web.lastAdditionalHttpHeaders.forEach { (k, v) -> page.setRequestProperty(k, v) }
        assertTrue(page.inputStream.reader().readText().contains("Databases/msgstore.db.crypt14</td><td>300 bytes"))
        assertEquals(401, (URL(web.lastLoadedUrl).openConnection() as HttpURLConnection).responseCode)
    }
}

/*
 * Builds a SyncEngine directly, joined to the Fixture's server through Api and to its storage tree
 * through SafSource, and runs it on the calling thread. Each run returns a result whose counts,
 * flags and message are asserted. The tests also look at the files the server stored and at its
 * runs.log. The last test checks the pure helpers of Rules and Api on fixed inputs.
 */
package com.belvovel.chatvault

import androidx.test.core.app.ApplicationProvider
import com.belvovel.chatvault.sync.Api
import com.belvovel.chatvault.sync.ApiException
import com.belvovel.chatvault.sync.Phase
import com.belvovel.chatvault.sync.Rules
import com.belvovel.chatvault.sync.SyncEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.UnknownHostException

/** SyncEngine as the worker joins it: SafSource over the storage stand-in, Api against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private var fixture = Fixture()

    @After
    fun close() = fixture.close()

    /**
     * The defaults give a run that includes videos, is never cancelled and ignores progress; each
     * test overrides only what it checks.
     */
    private fun engine(includeVideos: Boolean = true, cancelled: () -> Boolean = { false }, onProgress: (com.belvovel.chatvault.sync.Progress) -> Unit = {}) =
        SyncEngine(
            Api(fixture.url, Fixture.TOKEN), "whatsapp",
            SafSource(ApplicationProvider.getApplicationContext(), fixture.tree), includeVideos, cancelled, 10, {}, onProgress,
        )

    @Test
    fun firstRunSendsTheFolderThenNothingIsNew() {
        // Three files are counted on the phone and two are uploaded, 2300 bytes in all. IMG-1.jpg
        // is 2000 of those bytes, so the other uploaded file is 300 bytes. The video is skipped
        // because includeVideos is false.
        val first = engine(includeVideos = false).run()
        assertEquals("Backed up 2 new files", first.message)
        assertEquals(3, first.onPhone)
        assertEquals(2300L, first.uploadedBytes)
        assertEquals(2000L, fixture.stored("Media/WhatsApp Images/IMG-1.jpg").length())
        assertFalse(fixture.stored("Media/WhatsApp Video/VID-1.mp4").exists())
        assertTrue(java.io.File(fixture.data, "whatsapp/runs.log").readText().contains("uploaded 2 (2300 bytes)\ton phone 3"))

        // The same files, with sizes that match what the server holds, leave nothing new to send.
        val second = engine(includeVideos = false).run()
        assertTrue(second.ok)
        assertEquals("Everything is already backed up", second.message)
    }

    @Test
    fun serverDownIsARetryableFailure() {
        fixture.stopServer()
        val r = engine().run()
        assertFalse(r.ok)
        assertTrue(r.retryable)
        assertEquals(Api.explain(ConnectException()), r.message)
    }

    @Test
    fun aRefusedFileCountsAsFailedAndTheRunFinishes() {
        // The first Fixture is closed before its replacement, whose server refuses files over 1000
        // bytes.
        fixture.close()
        fixture = Fixture(maxFileBytes = 1000)
        // The 2000-byte IMG-1.jpg is refused and the 300-byte file is sent, giving 1 uploaded and
        // 1 failed, yet the run still ends ok.
        val r = engine(includeVideos = false).run()
        assertTrue(r.ok)
        assertEquals(1, r.failed)
        assertEquals(1, r.uploaded)
        assertTrue(r.message, r.message.startsWith("Backed up 1 files. 1 could not be sent"))
        assertFalse(fixture.stored("Media/WhatsApp Images/IMG-1.jpg").exists())
    }

    @Test
    fun aStopEndsTheRunAndSaysHowFarItGot() {
        var stop = false
        // The progress callback sets stop once the first upload is done, and cancelled() reads it,
        // so the run ends after 1 of the 3 files.
        val r = engine(cancelled = { stop }) { p -> if (p.phase == Phase.UPLOADING && p.filesDone == 1) stop = true }.run()
        assertTrue(r.cancelled)
        assertEquals("Stopped after 1 of 3 files. The rest goes next time", r.message)
        // The file sent first is the database, because Rules.rank puts Databases ahead of Media.
        assertTrue(fixture.stored("Databases/msgstore.db.crypt14").exists())
    }

    @Test
    fun rulesAndPlainWords() {
        assertEquals(
            listOf("Databases/msgstore.db", "Media/a.jpg", "Media/b.MP4"),
            listOf("Media/b.MP4", "Media/a.jpg", "Databases/msgstore.db").sortedBy { Rules.rank(it) },
        )
        assertTrue(Rules.isVideo("Media/WhatsApp Video/x.mp4") && !Rules.isVideo("Media/x.opus"))

        assertEquals("The server refused the token. Check the token.", Api.explain(ApiException(401, "")))
        assertEquals("The server answered with an error (HTTP 500) boom", Api.explain(ApiException(500, "boom")))
        assertTrue(Api.explain(UnknownHostException("nas.example")).contains("nas.example"))
        assertEquals("odd", Api.explain(IllegalStateException("odd")))

        assertEquals("http://nas:8787", Api.normalizeUrl(" nas:8787/ "))
        assertEquals("https://a.example/x", Api.normalizeUrl("https://a.example/x//"))

        // Account names may use letters, digits, underscore, dot and hyphen; a slash, "..", or an
        // empty name fails.
        assertTrue(Api.ACCOUNT.matches("my_phone-2.old"))
        assertFalse(Api.ACCOUNT.matches("a/b") || Api.ACCOUNT.matches("..") || Api.ACCOUNT.matches(""))

        assertTrue(Api.isPlainHttpToInternet("http://backup.example.com"))
        assertTrue(Api.isPlainHttpToInternet("http://172.32.0.1"))
        for (u in listOf("https://backup.example.com", "http://localhost:8787", "http://10.0.0.2", "http://172.20.1.1",
            "http://nas.local", "http://[::1]:8787", "http://192.168.1.20:8787")) {
            assertFalse(u, Api.isPlainHttpToInternet(u))
        }
    }
}

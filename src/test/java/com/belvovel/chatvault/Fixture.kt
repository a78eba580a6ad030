package com.belvovel.chatvault

import android.Manifest
import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvovel.chatvault.stubs.Phone
import com.belvovel.chatvault.stubs.StorageProvider
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * What the tests run the app against: a WhatsApp folder in the phone's storage stand-in (a
 * database, a photo and a video), and the backup server stand-in in its own process.
 */
class Fixture(maxFileBytes: Long = Long.MAX_VALUE) : AutoCloseable {
    val dir: File = Files.createTempDirectory("chatvault").toFile()
    val data = File(dir, "server")
    val whatsApp = File(dir, "storage/Android/media/com.whatsapp/WhatsApp")
    val tree: Uri = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:Android/media/com.whatsapp/WhatsApp")
    private val server = ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "stubs/BackupServer.java", "0", TOKEN, data.path, maxFileBytes.toString(),
    ).redirectErrorStream(true).start()
    val url = Regex("http://\\S+").find(server.inputStream.bufferedReader().readLine())!!.value
    val prefs = Prefs(ApplicationProvider.getApplicationContext())

    init {
        file("Databases/msgstore.db.crypt14", 300)
        file("Media/WhatsApp Images/IMG-1.jpg", 2000)
        file("Media/WhatsApp Video/VID-1.mp4", 5000)
        File(dir, "storage/Download").mkdirs()
        Phone.register(File(dir, "storage"))
    }

    fun file(path: String, size: Int) = File(whatsApp, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size) { it.toByte() })
    }

    /** Sets what setup would have set: the server, the token and the folder. */
    fun configure() = prefs.apply {
        serverUrl = url
        token = TOKEN
        treeUri = tree.toString()
        folderLabel = "Android/media/com.whatsapp/WhatsApp"
    }

    /** Runs WorkManager's work at once on the caller's thread, with notifications allowed. */
    fun runWorkAtOnce() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun stored(path: String, account: String = "whatsapp") = File(data, "$account/files/$path")

    fun stopServer() {
        server.destroy()
        server.waitFor()
    }

    override fun close() {
        stopServer()
        dir.deleteRecursively()
    }

    companion object {
        const val TOKEN = "secret-token"
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

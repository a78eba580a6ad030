package com.belvovel.chatvault.sync

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** The server refused a call with an HTTP error status. */
class ApiException(val status: Int, message: String) : IOException(message)

/** The run was stopped while a file was being sent. */
class Cancelled : IOException("Stopped")

/** What the server wants of a run: its id, and the paths it lacks. */
class Plan(val syncId: String, val upload: Set<String>)

/**
 * The backup server's HTTP calls. Every call sends the token; an answer that is not the
 * server's JSON throws JSONException.
 */
class Api(private val baseUrl: String, private val token: String) {

    fun health(): JSONObject = JSONObject(call("GET", "/api/health")).also { it.getString("service") }

    fun accounts(): List<String> = JSONObject(call("GET", "/api/accounts")).getJSONArray("accounts")
        .let { a -> List(a.length()) { a.getString(it) } }

    fun plan(account: String, entries: List<Entry>): Plan {
        val body = entries.joinToString("") { "${it.size}\t${it.path}\n" }
        val o = JSONObject(call("POST", "/api/plan/$account", body))
        val up = o.getJSONArray("upload")
        return Plan(o.getString("syncId"), List(up.length()) { up.getString(it) }.toSet())
    }

    /** Streams one file; [onSent] hears each chunk's byte count. Throws [Cancelled] on a stop. */
    fun putFile(account: String, entry: Entry, input: InputStream, cancelled: () -> Boolean, onSent: (Long) -> Unit) {
        val c = open("PUT", "/api/file/$account?path=" + URLEncoder.encode(entry.path, "UTF-8"))
        try {
            c.doOutput = true
            c.setFixedLengthStreamingMode(entry.size)
            c.outputStream.use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    if (cancelled()) throw Cancelled()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    onSent(n.toLong())
                }
            }
            answer(c)
        } finally {
            c.disconnect()
        }
    }

    fun finish(account: String, filesOnPhone: List<String>, complete: Boolean, syncId: String, uploaded: Int, uploadedBytes: Long) {
        call(
            "POST", "/api/finish/$account?syncId=$syncId&complete=$complete&uploaded=$uploaded&uploadedBytes=$uploadedBytes",
            filesOnPhone.joinToString("") { "$it\n" },
        )
    }

    /** Sends the phone's contacts, as JSON, to be kept with this backup. */
    fun contacts(account: String, json: String) {
        call("POST", "/api/contacts/$account", json)
    }

    private fun open(method: String, path: String) = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 15_000
        readTimeout = 60_000
        setRequestProperty("Authorization", "Bearer $token")
    }

    private fun call(method: String, path: String, body: String? = null): String {
        val c = open(method, path)
        try {
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            return answer(c)
        } finally {
            c.disconnect()
        }
    }

    private fun answer(c: HttpURLConnection): String {
        val status = c.responseCode
        if (status !in 200..299) {
            throw ApiException(status, c.errorStream?.bufferedReader()?.use { it.readText() }?.take(200).orEmpty())
        }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        /** A backup name: it becomes a folder on the server. */
        val ACCOUNT = Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,63}")

        /** Plain words for what went wrong. */
        fun explain(e: Exception): String = when (e) {
            is UnknownHostException -> "Could not find the server ${e.message.orEmpty()}. Check the address."
            is ConnectException -> "The server did not answer. Is it running, and can this phone reach it?"
            is SocketTimeoutException -> "The server took too long to answer."
            is SSLException -> "The secure connection failed (TLS). Check the server's certificate."
            is ApiException -> if (e.status == 401 || e.status == 403) {
                "The server refused the token. Check the token."
            } else {
                "The server answered with an error (HTTP ${e.status}) ${e.message.orEmpty()}".trim()
            }
            else -> e.message ?: e.toString()
        }

        /** Adds http:// when no scheme is given and drops trailing slashes. */
        fun normalizeUrl(url: String): String {
            val u = url.trim().trimEnd('/')
            return if (u.isEmpty() || "://" in u) u else "http://$u"
        }

        /** http to a host that is not this phone, the home network or a .local name. */
        fun isPlainHttpToInternet(url: String): Boolean {
            val host = try {
                URI(url).takeIf { it.scheme == "http" }?.host
            } catch (e: Exception) {
                null
            }?.lowercase()?.removeSurrounding("[", "]") ?: return false
            val n = host.split('.').mapNotNull { it.toIntOrNull() }
            val local = host == "localhost" || host.endsWith(".local") ||
                (':' in host && (host == "::1" || host.startsWith("fe80:") || host.startsWith("fc") || host.startsWith("fd"))) ||
                (n.size == 4 && (n[0] == 127 || n[0] == 10 || (n[0] == 172 && n[1] in 16..31) ||
                    (n[0] == 192 && n[1] == 168) || (n[0] == 169 && n[1] == 254)))
            return !local
        }
    }
}

/*
 * Keeps every setting and the last-run summary in one private SharedPreferences file. Each
 * property is delegated to a small ReadWriteProperty object. Reading a property reads the stored
 * value, with no cache in between, and setting one writes it at once with an asynchronous apply().
 * connected and configured are derived from the stored strings, with an empty string meaning
 * "unset". saveResult writes all the last-run fields in a single edit, so they land together.
 */
package com.belvovel.chatvault

import android.content.Context
import android.content.SharedPreferences
import com.belvovel.chatvault.sync.SyncResult
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** All app settings, in one tidy place. */
class Prefs(ctx: Context) {
    /**
     * Using the application context means Prefs never holds on to an Activity.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("chatvault", Context.MODE_PRIVATE)

    // ── connection ──
    var serverUrl by str("serverUrl")
    var token by str("token")
    var account by str("account", "whatsapp")

    // ── the phone's folder ──
    var treeUri by str("treeUri")
    var folderLabel by str("folderLabel")

    // ── what to back up / when ──
    var nightly by bool("nightly", true)
    var wifiOnly by bool("wifiOnly", true)
    var chargingOnly by bool("chargingOnly", true)
    var includeVideos by bool("includeVideos", true)

    // ── contacts (OFF by default) ──
    var contacts by bool("contacts", false)
    var contactsHash by str("contactsHash")
    var contactsCount by int_("contactsCount")

    // ── last run, for the UI ──
    var lastRunAt by long_("lastRunAt")
    var lastOk by bool("lastOk", false)
    var lastMessage by str("lastMessage")
    var lastSuccessAt by long_("lastSuccessAt")
    var lastOnPhone by int_("lastOnPhone")
    var lastUploaded by int_("lastUploaded")
    var lastUploadedBytes by long_("lastUploadedBytes")

    /**
     * The str delegate returns "" for keys that were never set, so an empty string means the value
     * is missing.
     */
    val connected get() = serverUrl.isNotEmpty() && token.isNotEmpty()
    /**
     * Being configured requires everything connected requires, plus a chosen folder.
     */
    val configured get() = connected && treeUri.isNotEmpty()

    /**
     * A single editor commits all the fields together, so the last-run fields are never left half
     * updated.
     */
    fun saveResult(r: SyncResult) {
        val now = System.currentTimeMillis()
        sp.edit()
            .putLong("lastRunAt", now)
            .putBoolean("lastOk", r.ok)
            .putString("lastMessage", r.message)
            .putInt("lastUploaded", r.uploaded)
            .putLong("lastUploadedBytes", r.uploadedBytes)
            .apply {
                // This apply is Kotlin's scope function, and the final apply() is the one that
                // commits. A run that reports onPhone as 0 keeps the previous count. lastSuccessAt
                // changes only on success, so after a failure lastRunAt is newer than
                // lastSuccessAt.
                if (r.onPhone > 0) putInt("lastOnPhone", r.onPhone)
                if (r.ok) putLong("lastSuccessAt", now)
            }
            .apply()
    }

    private fun str(key: String, def: String = "") = object : ReadWriteProperty<Any?, String> {
        // getString can return null, so def is used as the fallback.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getString(key, def) ?: def
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            // apply() writes to disk in the background, but later reads in the same process see
            // the new value straight away.
            sp.edit().putString(key, value).apply()
        }
    }

    private fun bool(key: String, def: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getBoolean(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            sp.edit().putBoolean(key, value).apply()
        }
    }

    /**
     * int_ and long_ always default to 0.
     */
    private fun int_(key: String) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getInt(key, 0)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            sp.edit().putInt(key, value).apply()
        }
    }

    private fun long_(key: String) = object : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getLong(key, 0L)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            sp.edit().putLong(key, value).apply()
        }
    }
}

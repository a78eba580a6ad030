package com.belvovel.chatvault

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import com.belvovel.chatvault.sync.Api
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** The phone's contacts, sent with a backup when they changed since the last time. */
object Contacts {

    fun backup(ctx: Context, prefs: Prefs, api: Api) {
        if (!prefs.contacts ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) return
        val people = sortedMapOf<String, MutableSet<String>>()
        ctx.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) people.getOrPut(c.getString(0).orEmpty()) { sortedSetOf() }.add(c.getString(1).orEmpty())
        }
        val json = JSONArray(people.map { (name, numbers) -> JSONObject().put("name", name).put("numbers", JSONArray(numbers)) })
            .toString()
        val hash = MessageDigest.getInstance("SHA-256").digest(json.toByteArray()).joinToString("") { "%02x".format(it) }
        if (hash == prefs.contactsHash) return
        api.contacts(prefs.account, json)
        prefs.contactsHash = hash
        prefs.contactsCount = people.size
    }
}

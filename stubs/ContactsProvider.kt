// Stand-in for the phone's contacts: a provider under the contacts authority that keeps inserted
// rows in memory and answers queries with the columns that the app reads (name and number).
package com.belvovel.chatvault.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsProvider : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)
        return MatrixCursor(columns).apply { rows.forEach { r -> addRow(columns.map { r.get(it) }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        return Uri.withAppendedPath(uri, rows.size.toString())
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = rows.size.also { rows.clear() }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}

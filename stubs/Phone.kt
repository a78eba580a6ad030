// Registers the phone's stand-ins under Robolectric, as a phone has them: shared storage over a
// local folder, and the contacts provider.
package com.belvovel.chatvault.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.provider.ContactsContract
import org.robolectric.Robolectric
import java.io.File

object Phone {
    fun register(storage: File) {
        val info = ProviderInfo().apply {
            authority = StorageProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(StorageProvider::class.java).create(info).get().root = storage
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }
}

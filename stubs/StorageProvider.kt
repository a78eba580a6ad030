// Stand-in for the phone's shared storage: the external storage documents provider, over a local
// folder, so that the folder picker's tree URIs and SafSource read real files under Robolectric.
package com.belvovel.chatvault.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class StorageProvider : DocumentsProvider() {
    /** The folder that stands for the phone's shared storage ("primary:"). */
    lateinit var root: File

    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: ROOT_COLUMNS).apply {
        newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
            .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD)
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply { row(this, documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(projection ?: COLUMNS)
        val prefix = if (parentDocumentId.endsWith(":")) parentDocumentId else "$parentDocumentId/"
        file(parentDocumentId).list()?.sorted()?.forEach { row(c, prefix + it) }
        return c
    }

    /**
     * The mode is ignored and every document opens read-only, unlike the real external storage
     * provider, which opens in the requested mode.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith(if (parentDocumentId.endsWith(":")) parentDocumentId else "$parentDocumentId/")

    private fun file(id: String): File {
        val f = File(root, id.substringAfter(':'))
        if (!id.startsWith("primary:") || !f.exists()) throw FileNotFoundException(id)
        return f
    }

    private fun row(c: MatrixCursor, id: String) {
        val f = file(id)
        // In this stub every file is typed application/octet-stream with flags 0, whereas the real
        // provider types files by name and marks writable ones as writable and deletable.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_SIZE, f.length())
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_FLAGS, 0)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )
    }
}

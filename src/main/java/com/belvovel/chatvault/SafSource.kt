package com.belvovel.chatvault

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.belvovel.chatvault.sync.Entry
import com.belvovel.chatvault.sync.FileSource
import com.belvovel.chatvault.sync.Listing
import java.io.FileNotFoundException
import java.io.InputStream

/** The WhatsApp folder that the user picked, read through the Storage Access Framework. */
class SafSource(private val ctx: Context, private val treeUri: Uri) : FileSource {

    override fun list(onFound: (Int) -> Unit, cancelled: () -> Boolean): Listing {
        val files = ArrayList<Entry>()
        var complete = true
        val folders = ArrayDeque(listOf(DocumentsContract.getTreeDocumentId(treeUri) to ""))
        while (folders.isNotEmpty()) {
            if (cancelled()) return Listing(files, false)
            val (id, prefix) = folders.removeFirst()
            val kids = children(ctx, treeUri, id)
            if (kids == null) complete = false
            kids?.forEach { k ->
                if (k.folder) folders.add(k.id to "$prefix${k.name}/") else files.add(Entry(prefix + k.name, k.size, k.id))
            }
            onFound(files.size)
        }
        return Listing(files, complete)
    }

    override fun open(entry: Entry): InputStream =
        ctx.contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.id))
            ?: throw FileNotFoundException(entry.path)

    private class Child(val id: String, val name: String, val size: Long, val folder: Boolean)

    companion object {
        private const val STORAGE = "com.android.externalstorage.documents"

        /** How deep a WhatsApp folder may lie below the one picked: media/com.whatsapp/WhatsApp. */
        private const val DEPTH = 3

        /** Where the picker opens: WhatsApp's (or WhatsApp Business') folder in shared storage. */
        fun whatsAppHint(business: Boolean = false): Uri = DocumentsContract.buildDocumentUri(
            STORAGE,
            if (business) "primary:Android/media/com.whatsapp.w4b/WhatsApp Business" else "primary:Android/media/com.whatsapp/WhatsApp",
        )

        /** True when the folder, or one of the folders up to [DEPTH] below it, holds Databases or Media. */
        fun looksLikeWhatsApp(ctx: Context, uri: Uri): Boolean {
            var level = listOf(DocumentsContract.getTreeDocumentId(uri))
            repeat(DEPTH) {
                val folders = level.flatMap { children(ctx, uri, it).orEmpty() }.filter { it.folder }
                if (folders.any { it.name == "Databases" || it.name == "Media" }) return true
                level = folders.map { it.id }
            }
            return false
        }

        /** The folder's path in storage, such as Android/media/com.whatsapp/WhatsApp. */
        fun label(uri: Uri): String =
            DocumentsContract.getTreeDocumentId(uri).substringAfter(':').ifEmpty { "Internal storage" }

        /** The folder's children, or null when it can't be read. */
        private fun children(ctx: Context, tree: Uri, id: String): List<Child>? = try {
            ctx.contentResolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, id),
                arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE),
                null as Bundle?, null,
            )?.use { c ->
                List(c.count) {
                    c.moveToNext()
                    Child(c.getString(0), c.getString(1), c.getLong(2), c.getString(3) == Document.MIME_TYPE_DIR)
                }
            }
        } catch (e: RuntimeException) {
            null
        }
    }
}

package storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/**
 * What a content uri's provider tells of it: whether the app may read or write it.
 */
object ContentUriHelper {
    class Info(val canRead: Boolean, val canWrite: Boolean)

    /**
     * Null when the provider has no row for the uri.
     */
    fun query(context: Context, uri: Uri): Info? {
        /**
         * A query that throws counts the same as no row.
         */
        val cursor = runCatching { context.contentResolver.query(uri, null, null, null, null) }.getOrNull() ?: return null
        cursor.use {
            if (!it.moveToFirst()) return null
            // Without a flags column the flags read as 0, so the uri is not writable.
            val flags = it.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS).takeIf { i -> i >= 0 }?.let { i -> it.getInt(i) } ?: 0
            // Any row that could be read counts as readable.
            return Info(true, flags and DocumentsContract.Document.FLAG_SUPPORTS_WRITE != 0)
        }
    }
}

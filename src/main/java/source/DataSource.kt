/*
 * Five DataSource kinds open a photo's bytes: from a content uri, a ZipFile entry, an entry of a
 * zip streamed from a uri, a file, or a byte array. Each openStream() call gives a new stream for
 * the caller to close. A missing uri or entry, or content that can't be opened, ends in an
 * exception rather than null.
 */
package source

import android.content.Context
import android.net.Uri
import content.ContentStreams
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Where the bytes of a photo come from; each openStream() reads them from the start.
 */
interface DataSource {
    fun openStream(): InputStream
}

class UriDataSource(private val context: Context, private val uri: Uri?) : DataSource {
    override fun openStream(): InputStream = ContentStreams.open(context, checkNotNull(uri)) ?: throw IOException("Can't open $uri")

    override fun toString() = "UriDataSource($uri)"
}

class ZipEntrySource(private val entry: ZipEntry?, private val zipFile: ZipFile) : DataSource {
    override fun openStream(): InputStream = zipFile.getInputStream(entry ?: throw IOException("No entry in ${zipFile.name}"))

    override fun toString() = "ZipEntrySource(${zipFile.name}, ${entry?.name})"
}

/**
 * An entry of the landscape archive (.yla) at the uri, read as the archive streams by.
 */
class LandscapeDataSource(private val context: Context, private val uri: Uri, private val entryName: String) : DataSource {
    override fun openStream(): InputStream {
        val zip = ZipInputStream(ContentStreams.open(context, uri) ?: throw IOException("Can't open $uri"))
        while (true) {
            val entry = zip.nextEntry ?: break
            // Returns the ZipInputStream itself, positioned at the entry's data. Reads stop at
            // that entry's end, and closing it closes the uri's stream too.
            if (entry.name == entryName) return zip
        }
        // Closes the stream here, since the caller gets none when no entry matches.
        zip.close()
        throw IOException("No $entryName in $uri")
    }

    override fun toString() = "LandscapeDataSource($uri, $entryName)"
}

class FilePhotoSource(private val file: File) : DataSource {
    override fun openStream(): InputStream = FileInputStream(file)

    override fun toString() = "FilePhotoSource($file)"
}

class ByteDataSource(private val bytes: ByteArray) : DataSource {
    override fun openStream(): InputStream = ByteArrayInputStream(bytes)

    override fun toString() = "ByteDataSource(${bytes.size} bytes)"
}

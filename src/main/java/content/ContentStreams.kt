package content

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens the data at a uri (content, file or resource) through the content resolver.
 */
object ContentStreams {
    @JvmStatic
    fun open(context: Context, uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)
}

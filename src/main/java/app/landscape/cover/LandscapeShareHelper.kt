package app.landscape.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import config.ExtraParamsStore
import java.io.File
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * The intent that shares a landscape: a user's landscape as its file (a file through the app's file
 * provider), any other by its id.
 */
object LandscapeShareHelper {
    fun createShareIntent(context: Context, info: LandscapeInfo, extraParams: Bundle?): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        if (LandscapeInfo.isLocal(info.id) || LandscapeInfo.isContentUrl(info.id)) {
            intent.type = "application/octet-stream"
            val uri = Uri.parse(info.id)
            // A local id goes out as a file provider uri and a content: id as it is. The !! needs
            // a path in a local id.
            intent.putExtra(Intent.EXTRA_STREAM, if (LandscapeInfo.isLocal(info.id)) FileProvider.getUriForFile(context, ExtraParamsStore.fileProviderAuthority(), File(uri.path!!)) else uri)
            // Lets the receiving app read the stream uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, info.id)
        }
        // The extras ride along under "extra_params" only when given.
        extraParams?.let { intent.putExtra("extra_params", it) }
        return Intent.createChooser(intent, context.getString(android.R.string.untitled))
    }
}

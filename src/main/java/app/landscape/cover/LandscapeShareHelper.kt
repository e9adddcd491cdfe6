package app.landscape.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * The intent that shares a landscape: a user's landscape as its file, any other by its id.
 */
object LandscapeShareHelper {
    fun createShareIntent(context: Context, info: LandscapeInfo, extraParams: Bundle?): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        if (LandscapeInfo.isLocal(info.id) || LandscapeInfo.isContentUrl(info.id)) {
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(info.id))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, info.id)
        }
        extraParams?.let { intent.putExtra("extra_params", it) }
        return Intent.createChooser(intent, context.getString(android.R.string.untitled))
    }
}

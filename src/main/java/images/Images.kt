package images

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import yo.lib.model.server.AppdataServer

/**
 * Picasso for the app: the *.example hosts of image URLs are reached through the setting
 * "file_server" (AppdataServer.resolveUrl).
 */
fun initPicasso(context: Context) {
    // The transformer rewrites each request's URI before Picasso loads it.
    val picasso = Picasso.Builder(context).requestTransformer { request ->
        val uri = request.uri
        // Only hosts ending in ".example" are rewritten; other requests go through unchanged.
        if (uri?.host?.endsWith(".example") == true) request.buildUpon().setUri(Uri.parse(AppdataServer.resolveUrl(uri.toString()))).build() else request
    }.build()
    // Set once a process (the tests start the application again in the same process).
    runCatching { Picasso.setSingletonInstance(picasso) }
}

/**
 * Loads the bitmap on the calling (background) thread; null when it can't be had.
 */
fun RequestCreator.loadBitmap(): Bitmap? = runCatching { get() }.getOrNull()

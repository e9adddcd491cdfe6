/*
 * Loads one landscape thumbnail as a Bitmap and publishes it through the observable bitmap instead
 * of a view. The first request loads into a Picasso Target. If that fails, the bitmap is set to
 * null. For local or content-URL landscapes, a listener is then added to dispatcher that requests
 * the item again into a TargetCallback, while a placeholder loads meanwhile. The active Target is
 * kept in a field so that it stays strongly referenced while Picasso loads.
 */
package app.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.landscape.cover.BaseThumbnailLoader
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.lib.mp.event.ObservableValue
import app.logging.AppLog
import landscape.model.LandscapeItem
import rs.lib.mp.event.EventListeners
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class ThumbnailLoader(context: Context) : BaseThumbnailLoader(context) {
    val bitmap = ObservableValue<Bitmap?>(null)
    private var target: Target? = null

    fun setTarget(target: Target?) {
        this.target = target
    }

    fun clearBitmap() {
        bitmap.clear()
    }

    fun loadThumbnail(item: LandscapeItem) {
        AppLog.logDebug("BitmapThumbnailLoader", "load: " + item.name)
        // Index 0 is used, and cancel and placeholder steps do nothing because no view is
        // involved.
        requestLoad(0, item, object : ThumbnailCallback {
            override fun onCancel() {

            }

            override fun onPlaceholder(res: Int) {

            }

            override fun onRequest(request: RequestCreator, callback: Callback) {
                loadIntoTarget(request, item)
            }
        })
    }

    private fun loadIntoTarget(request: RequestCreator, item: LandscapeItem) {
        val target : Target = object : Target {
            // A failure falls back to loadLandscapeImage.
            override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                loadLandscapeImage(item)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

            override fun onBitmapLoaded(loadedBitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                this@ThumbnailLoader.bitmap.setValue(loadedBitmap)
            }
        }

        // Stored before the load starts so that the target is already held when Picasso calls
        // back.
        setTarget(target)
        request.into(target)
    }

    private fun loadLandscapeImage(item: LandscapeItem) {
        bitmap.setValue(null)
        val info: LandscapeInfo? = item.landscapeInfo
        if (info != null) {
            // checkNotNull throws if the landscape info has no id.
            val id: String = checkNotNull(info.id)
            if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
                // loadItem runs only when dispatcher fires, not right away.
                dispatcher.add(EventListeners.create { e ->
                    loadItem(item);
                })
                loadPlaceholder(0, item)
            }
        }
    }


    private fun loadItem(item: LandscapeItem) {

        requestLoad(0, item, object : ThumbnailCallback {
            override fun onCancel() {

            }

            override fun onPlaceholder(res: Int) {

            }

            override fun onRequest(request: RequestCreator, callback: Callback) {
                val target = TargetCallback(this@ThumbnailLoader)
                request.into(target)
                setTarget(target)
            }
        })
    }


    /**
     * Failures here do nothing, so the fallback runs at most once per chain and the bitmap stays
     * null.
     */
    private class TargetCallback(val loader: ThumbnailLoader) : Target {
        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {

        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }

        override fun onBitmapLoaded(loadedBitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            loader.bitmap.setValue(loadedBitmap)
        }
    }

    init {
        fallbackEnabled = false
    }

}

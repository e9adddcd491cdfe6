package app.landscape.cover

import android.content.Context
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import landscape.model.LandscapeItem
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * Loads a landscape's thumbnail (its image address) through Picasso, with the placeholder while it
 * loads and when there is none. A failed load falls back to the placeholder request (when
 * fallbackEnabled), which tells the dispatcher once it is done.
 */
abstract class BaseThumbnailLoader(protected val context: Context) {
    /**
     * When false, a failed load stops there and the dispatcher hears nothing of the item.
     */
    var fallbackEnabled = true
    val dispatcher = Signal<LandscapeItem>()

    interface ThumbnailCallback {
        fun onCancel()
        fun onPlaceholder(res: Int)
        fun onRequest(request: RequestCreator, callback: Callback)
    }

    fun picasso(): Picasso = Picasso.get()

    fun requestLoad(index: Int, item: LandscapeItem, callback: ThumbnailCallback) {
        // The target's earlier request is cancelled first, also when this item has no image.
        callback.onCancel()
        val path = item.imagePath
        if (path == null) {
            callback.onPlaceholder(PLACEHOLDER)
            return
        }
        // Success needs nothing more; only an error leads to the placeholder fetch, and only while
        // fallbackEnabled.
        callback.onRequest(picasso().load(path).placeholder(PLACEHOLDER), object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception?) {
                if (fallbackEnabled) loadPlaceholder(index, item)
            }
        })
    }

    /**
     * Makes sure the placeholder is loaded, then tells the dispatcher that the item may be loaded
     * again.
     */
    fun loadPlaceholder(index: Int, item: LandscapeItem) {
        // The dispatcher hears of the item whether the fetch succeeds or fails, so its listeners
        // are told either way.
        picasso().load(PLACEHOLDER).fetch(object : Callback {
            override fun onSuccess() = dispatcher.dispatch(item)

            override fun onError(e: Exception?) = dispatcher.dispatch(item)
        })
    }

    companion object {
        val PLACEHOLDER = R.drawable.landscape_thumb_placeholder
    }
}

/*
 * Shows landscape thumbnails in ImageViews by giving BaseThumbnailLoader.requestLoad a callback
 * bound to one view. The callback sets placeholders directly on the view and loads requests into
 * it. Cancelling drops Picasso's pending request for that view.
 */
package app.thumbnail

import android.content.Context
import android.widget.ImageView
import app.landscape.cover.BaseThumbnailLoader
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import landscape.model.LandscapeItem

class ImageViewThumbnailLoader(context: Context) : BaseThumbnailLoader(context) {
    fun showThumbnail(index: Int, item: LandscapeItem, targetView: ImageView) {
        requestLoad(index, item, object : ThumbnailCallback {
            override fun onCancel() {
                picasso().cancelRequest(targetView)
            }

            override fun onPlaceholder(res: Int) {
                targetView.setImageResource(res)
            }

            override fun onRequest(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }
        })
    }
}

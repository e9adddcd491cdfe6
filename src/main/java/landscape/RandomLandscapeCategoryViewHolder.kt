/*
 * Shows the single random-landscape entry in the organizer list. Each bind sets the texts,
 * selection state and new badge, sizes the icon square from the card's measured height, and routes
 * clicks to the view model with the row's position. The icon first shows a cached, center-cropped
 * bundled image, then a coroutine swaps in the rounded thumbnail decoded on IO, cancelling any
 * load left from an earlier bind.
 */
package landscape

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import androidx.appcompat.content.res.AppCompatResources
import coroutine.AppCoroutines
import i18n.Strings
import images.loadBitmap
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.organizer.LandscapeOrganizerViewModel
import landscape.organizer.OrganizerAdapter
import ui.ViewUtils
import landscape.model.CategoryViewItem
import yo.app.R
import kotlin.math.roundToInt

class RandomLandscapeCategoryViewHolder(itemView: View, private val myViewModel: LandscapeOrganizerViewModel) : BaseItemHolder(itemView) {

    private val myContext = itemView.context
    /**
     * Placeholder built on the first bind and reused afterward, so it keeps the size of that first
     * bind.
     */
    private var cachedDrawable: Drawable? = null
    /**
     * Last thumbnail load, kept so the next bind can cancel it.
     */
    private var thumbnailJob: Job? = null
    private val propertiesView = itemView.findViewById<View>(R.id.properties)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val summaryView = itemView.findViewById<TextView>(R.id.summary)
    private val newBadge = itemView.findViewById<View>(R.id.iv_new)
    private val icon = itemView.findViewById<ImageView>(R.id.icon)

    override fun getViewType(): Int = OrganizerAdapter.RANDOM

    @SuppressLint("ObsoleteSdkInt")
    override fun bind(index: Int, categoryViewItem: CategoryViewItem) {
        // Only the first item is read; an empty items list throws here.
        val landscapeViewItem = categoryViewItem.items[0]
        val card = itemView.findViewById<View>(R.id.photo_landscape_card)
        ViewUtils.setVisible(propertiesView, landscapeViewItem.isSelected)
        val leftPatch = itemView.findViewById<View>(R.id.left_patch)
        leftPatch.isSelected = landscapeViewItem.isSelected
        itemView.findViewById<View>(R.id.right_selector).isSelected = landscapeViewItem.isSelected

        // layoutPosition is read at click time, not bind time, so the position stays current after
        // moves.
        itemView.setOnClickListener {
            myViewModel.onItemClick(layoutPosition, landscapeViewItem)
        }

        titleView.text = Strings.get("Random landscape")
        summaryView.text = Strings.get("New landscape every day")
        newBadge.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        val metrics = myContext.resources.displayMetrics
        // Fallback icon size of 64dp in pixels; at density 2.0 this is 128px.
        var size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64F, metrics).toInt()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Measuring with 0, 0 passes UNSPECIFIED specs, so the card reports its natural
            // height, which becomes the icon side.
            card.measure(0, 0)
            size = card.measuredHeight
        }
        var params = icon.layoutParams
        params.height = size
        params.width = size
        icon.layoutParams = params
        // The left patch gets fresh FrameLayout params of the same square size, replacing whatever
        // it had.
        params = FrameLayout.LayoutParams(size, size)
        leftPatch.layoutParams = params

        val defaultImage = scaledDrawable(size)
        val radius = myResources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // The placeholder is set first so a recycled holder never keeps showing the previous row's
        // image while the thumbnail decodes on IO; the previous row's load is cancelled.
        thumbnailJob?.cancel()
        thumbnailJob = CoroutineScope(AppCoroutines.context + Dispatchers.Main).launch {
            icon.setImageDrawable(defaultImage)

            // Picasso decodes off the main thread; the bitmap is rounded on its left corners and
            // center-cropped to the square.
            val thumbnail = withContext(Dispatchers.IO) {
                Picasso.get()
                    .load(landscapeViewItem.thumbnailUrl)
                    .transform(RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT))
                    .centerCrop()
                    .resize(size, size)
                    .loadBitmap()
            }
            // A null result keeps the placeholder shown.
            if (thumbnail != null) {
                icon.setImageBitmap(thumbnail)
            }
        }
    }

    private val myResources: Resources
        get() = myContext.resources

    /**
     * Scales the bundled image to the target height, then cuts a square. For a 300x200 bitmap and
     * size 100, scale is 0.5, giving 150x100; since 300 > 100, the crop starts at x = (150 - 100)
     * / 2 = 25.
     */
    private fun scaledDrawable(size: Int): Drawable {
        if (cachedDrawable == null) {
            val drawable = AppCompatResources.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable
            val bitmap = drawable.bitmap
            val scale = size.toFloat() / bitmap.height.toFloat()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), size, true)
            val croppedBitmap = if (bitmap.width > size)
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - size) / 2, 0, size, size)
            else
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - size) / 2, size, size)
            // The crop may be a new bitmap, so the intermediate scaled one is recycled unless it is
            // the crop or the bundled bitmap itself.
            if (scaledBitmap !== croppedBitmap && scaledBitmap !== bitmap) scaledBitmap.recycle()
            cachedDrawable = BitmapDrawable(myResources, croppedBitmap)
        }

        // cachedDrawable was filled above when null, so the check only documents that.
        return checkNotNull(cachedDrawable)
    }
}

/*
 * Builds a static organizer row of fixed-size landscape thumbnails; the constructor fills the
 * container once and bind leaves it unchanged.
 */
package landscape

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import landscape.model.CategoryViewItem
import landscape.organizer.OrganizerAdapter
import yo.app.R

class LandscapeThumbnailsViewHolder(itemView: View, thumbnailSize: Int) : BaseItemHolder(itemView) {
    private val thumbnailsContainer = itemView.findViewById<ViewGroup>(R.id.thumbnails)

    override fun bind(index: Int, categoryViewItem: CategoryViewItem) {
        // it is static, no need to change. Thumbnails are inflated in constructor
    }

    override fun getViewType(): Int = OrganizerAdapter.THUMBNAILS

    companion object {
        /**
         * Inflates one item without attaching it and sets its thumbnail section to a size-by-size
         * square, reusing those params for the root.
         */
        fun inflateThumbnail(size: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val section = view.findViewById<View>(R.id.thumbnail_section)
            val layoutParams = section.layoutParams
            layoutParams.width = size
            layoutParams.height = size
            view.layoutParams = layoutParams
            return view
        }
    }

    init {
        // The inclusive range 0..4 adds five thumbnails; thumbnailsContainer is already set, as
        // initializers run in textual order.
        for (i in 0..4) {
            thumbnailsContainer.addView(inflateThumbnail(thumbnailSize, itemView as ViewGroup))
        }
    }
}

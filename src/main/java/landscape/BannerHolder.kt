/*
 * Row holder for the organizer's banner slot: it reports the BANNER view type, and binding or
 * resetting leaves the view untouched.
 */
package landscape

import android.view.View
import ic.BannerController
import landscape.model.CategoryViewItem
import landscape.organizer.OrganizerAdapter

class BannerHolder(itemView: View, bannerController: BannerController) : BaseItemHolder(itemView) {

    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
    }

    override fun getViewType(): Int {
        return OrganizerAdapter.BANNER
    }

    fun reset() {
    }
}

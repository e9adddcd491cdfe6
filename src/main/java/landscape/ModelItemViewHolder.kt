/*
 * Binds each landscape row by handing its item to the shared OrganizerModel; index and category
 * are ignored.
 */
package landscape

import android.view.View
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem

class ModelItemViewHolder(itemView: View, private val model: OrganizerModel) : BaseOrganizerHolder(itemView) {

    override fun bind(index: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        model.bindItem(item)
    }
}

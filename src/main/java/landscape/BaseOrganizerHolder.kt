/*
 * Base for organizer rows that show one landscape, bound from its position, its category and that
 * landscape item.
 */
package landscape

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem

abstract class BaseOrganizerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem)
}

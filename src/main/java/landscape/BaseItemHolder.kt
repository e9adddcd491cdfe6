/*
 * Base for organizer rows bound from a position and category alone, each also reporting its
 * adapter view type.
 */
package landscape

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import landscape.model.CategoryViewItem

abstract class BaseItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem)

    abstract fun getViewType(): Int
}

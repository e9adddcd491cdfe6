/*
 * Adapter with at most one row: a cover view for the current item, or no rows while the item is
 * null. The layout is inflated once, and that same view is handed to every holder. bindListener
 * fills it only on the first bind after each item change, so later rebinds leave it alone.
 */
package landscape

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.logging.AppLog
import ui.ViewUtils
import landscape.model.LandscapeItem
import yo.app.R

class CoverViewAdapter : RecyclerView.Adapter<CoverViewHolder>() {
    private var item: LandscapeItem? = null
    private var bound = false
    private var coverView: View? = null
    var bindListener: ((View, LandscapeItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        if (coverView == null) {
            val inflater = ViewUtils.layoutInflater(parent)
            coverView = inflater.inflate(R.layout.landscape_organizer_cover_view, parent, false)
        }
        return CoverViewHolder(checkNotNull(coverView))
    }

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        if (bound) return
        val item = item ?: return
        bound = true
        bindListener?.invoke(holder.itemView, item)
    }

    override fun getItemCount(): Int {
        return if (item == null) 0 else 1
    }

    /**
     * Returns false with no change when value equals the current item; otherwise clears bound so
     * the next bind runs bindListener again.
     */
    fun setItem(value: LandscapeItem?): Boolean {
        if (item == value) return false
        AppLog.info("LandscapeOrganizer::CoverViewAdapter", "update: current=$$item, item=$value")
        bound = false
        item = value
        notifyDataSetChanged()
        return true
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}

/*
 * Flattens the categories into a list of rows, each with a view type, its category and, for
 * landscape and random rows, an item. update rebuilds that list and redraws every row, and
 * positionOf finds a category's first row for scrolling. Holders are created by view type and
 * bound by their kind: organizer holders get the row's item, item holders get the category, and
 * plain holders are told apart by their view.
 */
package landscape.organizer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ic.BannerController
import landscape.BannerHolder
import landscape.BaseItemHolder
import landscape.BaseOrganizerHolder
import landscape.CreateLandscapeTipHolder
import landscape.LandscapeItemHolder
import landscape.LandscapeThumbnailsViewHolder
import landscape.RandomLandscapeCategoryViewHolder
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem
import yo.app.R
import yo.host.ui.landscape.view.CategoryActionsView
import java.lang.ref.WeakReference

/**
 * The list's rows by view type: per category its title, then the random card (5), the tip (7),
 * its landscapes (2), placeholder thumbnails while the user's landscapes load (4), the banner slot
 * (6) and the add/restore foot (3).
 */
class OrganizerAdapter(private val activity: Activity, private val viewModel: LandscapeOrganizerViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The item is null for rows that show only their category.
     */
    class Row(val type: Int, val category: CategoryViewItem, val item: LandscapeItem? = null)

    var rows: List<Row> = emptyList()
        private set

    /**
     * Example: an "author" category that allows adding, has two landscapes and is still loading
     * gives title, tip, item, item, thumbnails and foot, six rows.
     */
    fun update(categories: List<CategoryViewItem>) {
        val list = ArrayList<Row>()
        for (category in categories) {
            list.add(Row(TITLE, category))
            // The "random" and "banner" categories get one row after their title whatever they
            // hold; the random row carries the category's first item, or null.
            when (category.id) {
                "random" -> list.add(Row(RANDOM, category, category.items.firstOrNull()))
                "banner" -> list.add(Row(BANNER, category))
                else -> {
                    if (category.addAllowed) list.add(Row(TIP, category))
                    category.items.forEach { list.add(Row(ITEM, category, it)) }
                    if (category.id == "author" && viewModel.loadingUserItems) list.add(Row(THUMBNAILS, category))
                    if (category.addAllowed || category.findAllowed) list.add(Row(FOOT, category))
                }
            }
        }
        rows = list
        // The whole list is redrawn, since rows can move anywhere.
        notifyDataSetChanged()
    }

    /**
     * The category's title row, or -1 when the category is not listed.
     */
    fun positionOf(categoryId: String) = rows.indexOfFirst { it.category.id == categoryId }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The placeholder row's thumbnails use the same size as the fragment's scroll offset.
        val size = parent.resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_size)
        return when (viewType) {
            // Landscape rows get the lock icon as their fallback drawable.
            ITEM -> LandscapeItemHolder(inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false), viewModel).also { it.fallbackDrawable = parent.context.getDrawable(android.R.drawable.ic_lock_lock) }
            RANDOM -> RandomLandscapeCategoryViewHolder(inflater.inflate(R.layout.landscape_organizer_random, parent, false), viewModel)
            TIP -> CreateLandscapeTipHolder(inflater.inflate(R.layout.landscape_organizer_tip, parent, false), viewModel).also { it.activity = WeakReference(activity) }
            THUMBNAILS -> LandscapeThumbnailsViewHolder(inflater.inflate(R.layout.landscape_organizer_thumbnails, parent, false), size)
            BANNER -> BannerHolder(View(parent.context), BannerController())
            // The foot is a CategoryActionsView with no layout, which onBindViewHolder recognizes
            // by its view.
            FOOT -> object : RecyclerView.ViewHolder(CategoryActionsView(parent.context)) {}
            else -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.landscape_organizer_title, parent, false)) {}
        }
    }

    /**
     * Rows bound as BaseOrganizerHolder must carry an item, because the !! throws on null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder) {
            is BaseOrganizerHolder -> holder.bind(position, row.category, row.item!!)
            is BaseItemHolder -> holder.bind(position, row.category)
            else -> when (val view = holder.itemView) {
                is CategoryActionsView -> view.bind(position, row.category, viewModel)
                is TextView -> view.text = row.category.title
            }
        }
    }

    companion object {
        const val TITLE = 0
        const val ITEM = 2
        const val FOOT = 3
        const val THUMBNAILS = 4
        const val RANDOM = 5
        const val BANNER = 6
        const val TIP = 7
    }
}

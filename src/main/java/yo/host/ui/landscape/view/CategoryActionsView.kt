/*
 * Shows the add and restore buttons under a landscape category and keeps their visibility in step
 * with the bound CategoryViewItem. bind stores the index, item and view model, wires each button
 * to a view model action and subscribes once to categoryEvent. Each event reapplies
 * updateButtonState to the stored item. The subscription is dropped on detach, and an orientation
 * change replaces the inflated buttons with fresh ones.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import landscape.model.CategoryViewItem
import graphics.DrawableUtils
import i18n.Strings
import app.logging.AppLog
import landscape.organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventListeners
import ui.ViewUtils
import yo.app.R

class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(
    context, attrs, defStyleAttr) {
    /**
     * Stays -1 until bind runs; unsubscribeFromViewModel uses that value to tell whether viewModel
     * has been set.
     */
    private var categoryIndex = 0
    private lateinit var categoryItem: CategoryViewItem
    lateinit var actionCallback: () -> Unit
    private lateinit var viewModel: LandscapeOrganizerViewModel
    /**
     * Non-null only between the first bind and unsubscribe, so repeated binds reuse one
     * subscription instead of adding more.
     */
    private var itemListener: EventListener<CategoryViewItem>? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
        categoryIndex = -1
    }

    /**
     * These getters run findViewById on every access, so after onOrientationChanged they return
     * the newly inflated buttons.
     */
    private val add: Button
        get() = findViewById(R.id.add_button)

    private val find: Button
        get() = findViewById(R.id.find_button)

    private val categoryButtonsDivider: View?
        get() = findViewById(R.id.category_buttons_divider)

    val edit: Button
        get() = findViewById(R.id.edit_button)

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
    }

    /**
     * Reads the stored categoryItem, so it must not run before bind. Example: findAllowed false
     * and addAllowed true gives an invisible find button, a visible add button and a gone divider.
     */
    private fun updateButtonState() {
        // a hidden find button keeps its space only while the add button is allowed
        find.visibility = if (categoryItem.findAllowed) {
            View.VISIBLE
        } else if (categoryItem.addAllowed) {
            View.INVISIBLE
        } else {
            View.GONE
        }
        ViewUtils.setVisible(add, categoryItem.addAllowed)
        // The divider getter is nullable, so the layout may lack it; when present it shows only
        // when both buttons do.
        categoryButtonsDivider?.visibility = if (categoryItem.addAllowed && categoryItem.findAllowed) View.VISIBLE else View.GONE
    }

    fun bind(index: Int, categoryItem: CategoryViewItem, viewModel: LandscapeOrganizerViewModel) {
        this.categoryIndex = index
        this.categoryItem = categoryItem
        this.viewModel = viewModel
        categoryButtonsDivider?.visibility = View.GONE
        updateButtonState()

        // find button
        val findIcon = DrawableUtils.getTintedDrawable(context, R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color)
        find.setCompoundDrawablesWithIntrinsicBounds(findIcon, null, null, null)
        find.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        find.setOnClickListener { viewModel.onRestoreUserItemsClick() }
        find.text = Strings.get("Restore") + "..."

        // add button
        val addIcon = DrawableUtils.getTintedDrawable(context, R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color)
        add.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null)
        add.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        add.setOnClickListener { viewModel.onFabPressed() }

        add.text = Strings.get("Add") + "..."
        if (categoryItem.addAllowed && categoryItem.findAllowed) {
            categoryButtonsDivider?.visibility = View.VISIBLE
        }
        // The listener ignores the event value and re-reads the stored item; the null check keeps
        // a second bind from registering another listener.
        if (itemListener == null) {
            val listener = EventListeners.create { _: CategoryViewItem -> updateButtonState() }
            viewModel.categoryEvent.add(listener)
            itemListener = listener
        }
    }

    fun onOrientationChanged() {
        AppLog.info("CategoryActionsView", "onOrientationChanged")
        // Old children are removed first so the reinflated layout does not stack a second copy of
        // the buttons.
        removeAllViews()
        inflateLayout()
    }

    fun unsubscribeFromViewModel() {
        // Guards against reading viewModel before bind has initialized it, which would throw for a
        // lateinit property.
        if (categoryIndex == -1) return
        itemListener?.let {
            viewModel.categoryEvent.remove(it)
            itemListener = null
        }
    }

    override fun onDetachedFromWindow() {
        unsubscribeFromViewModel()
        super.onDetachedFromWindow()
    }
}

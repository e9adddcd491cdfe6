/*
 * Tip card offering to create a landscape from a photo, with camera, browse and card taps sent to
 * the view model. Each bind reads the current overlay state once. When that state is visible, a
 * showcase is pointed at the buttons; otherwise any held showcase is hidden. Only one showcase
 * opens at a time across all instances, and dismissing it clears that block and hides the overlay.
 */
package landscape

import android.app.Activity
import android.view.View
import android.widget.TextView
import display.DisplayUtils
import i18n.Strings
import java.lang.ref.WeakReference
import app.logging.AppLog
import landscape.organizer.LandscapeOrganizerViewModel
import landscape.organizer.OrganizerAdapter
import androidx.core.content.ContextCompat
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import landscape.model.ButtonsState
import landscape.model.CategoryViewItem
import yo.app.R

class CreateLandscapeTipHolder(itemView: View, val viewModel: LandscapeOrganizerViewModel) : BaseItemHolder(itemView) {

    private var showcase: MaterialShowcaseView? = null

    /**
     * Must be set by the owner before binding; while it is empty, showShowcase returns without
     * showing anything.
     */
    var activity = WeakReference<Activity>(null)

    /**
     * Each of these getters calls findViewById on every access rather than caching the view.
     */
    private val cardView: View
        get() = itemView.findViewById(R.id.card)

    private val leftIcon: View
        get() = itemView.findViewById(R.id.left_icon)

    private val rightIcon: View
        get() = itemView.findViewById(R.id.right_icon)

    private val textView: TextView
        get() = itemView.findViewById(R.id.text)

    init {
        textView.text = Strings.get("Create landscape from your photo")
    }

    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
        leftIcon.setOnClickListener { viewModel.onCameraClick() }
        rightIcon.setOnClickListener { viewModel.onBrowseForPhotoClick() }
        cardView.setOnClickListener { viewModel.onFabClick() }
        // Reads the state value at bind time only; nothing here reacts to later changes.
        updateButtons(viewModel.overlayState.value)
    }

    override fun getViewType(): Int {
        return OrganizerAdapter.TIP
    }

    private fun updateButtons(state: ButtonsState?) {
        // A null state counts as not visible.
        val visible = if (state == null) false else state.visible
        if (visible) {
            showShowcase(itemView.findViewById(R.id.buttons))
            return
        }
        // When buttons are not visible, any current showcase is handed to hide() and the reference
        // cleared.
        showcase?.hide()
        showcase = null
    }

    private fun showShowcase(button: View) {
        val color = ContextCompat.getColor(button.context, R.color.radar_grey_transparent)
        val activity = activity.get() ?: return
        // Checked after the activity lookup, so a missing activity leaves the flag unset and a
        // later bind can still try.
        if (showcaseShown) {
            return
        }
        showcaseShown = true
        // Shape padding is half of 48dp converted to pixels.
        val builder = MaterialShowcaseView.Builder(activity)
            .setTarget(button)
            .setContentText(Strings.get("Create landscape from your photo"))
            .setMaskColour(color)
            .setDismissOnTouch(true)
            .setTargetTouchable(true)
            .setFadeIn(true)
            .setShapePadding(DisplayUtils.dpToPx(button.context, 48) / 2)
        builder.setListener(object : IShowcaseListener {
            override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {
                AppLog.info("onShowcaseDisplayed")
            }

            // Clearing the shared flag here is what lets a later visible state show a new
            // showcase.
            override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                AppLog.info("onShowcaseDismissed")
                showcaseShown = false
                showcase = null
                viewModel.hideOverlay()
            }
        })
        val showcaseView = builder.build()
        showcase = showcaseView
        showcaseView?.show(activity)
    }

    companion object {
        // Shared by all holders: set while a showcase is on screen.
        private var showcaseShown: Boolean = false
    }

}

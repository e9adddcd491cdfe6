/*
 * Binds one landscape tile: its picture, lock/new/trial badges, title, footer, selection state and
 * click handlers, with events routed to the listener passed in. Holders are recycled, so every
 * bind sets each view's visibility and replaces its listeners to keep nothing from a previous
 * item. Badge rules differ by availability. An untitled trial item shows a standalone trial icon
 * in place of the other badges.
 */
package landscape

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import app.logging.AppLog
import build.BuildFlags
import ui.ViewUtils
import v7.FooterTexts
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem
import yo.app.R

class LandscapeItemHolder: BaseOrganizerHolder {
    private val model: LandscapeItemListener
    /**
     * Drawable put on the lock icon for available locked items; it may be null, which clears the
     * icon image.
     */
    var fallbackDrawable: Drawable? = null

    private val titleContainer: View
    private val titleText: TextView
    private val trialIcon: ImageView
    private val trialStandaloneIcon: ImageView
    private val picture: ImageView
    private val lockedIcon: ImageView
    private val newLockedIcon: ImageView
    private val newIcon: ImageView
    private val bottomRightIcon: ViewGroup
    private val footer: View
    private val properties: View
    private val footerText: TextView

    /**
     * Views are looked up once here; titleText and footerText share one id but come from different
     * containers.
     */
    constructor(itemView: View, model: LandscapeItemListener) : super(itemView) {
        this.model = model
        titleContainer = itemView.findViewById(R.id.title_container)
        titleText = titleContainer.findViewById<TextView>(R.id.text)
        trialIcon = titleContainer.findViewById<ImageView>(R.id.iv_trial)
        trialStandaloneIcon = itemView.findViewById<ImageView>(R.id.iv_trial_standalone)
        picture = itemView.findViewById<ImageView>(R.id.picture)
        lockedIcon = itemView.findViewById<ImageView>(R.id.iv_locked)
        newLockedIcon = itemView.findViewById<ImageView>(R.id.iv_new_locked)
        newIcon = itemView.findViewById<ImageView>(R.id.iv_new)
        bottomRightIcon = itemView.findViewById<ViewGroup>(R.id.bottom_right_icon)
        footer = itemView.findViewById(R.id.footer)
        properties = itemView.findViewById(R.id.properties)
        footerText = footer.findViewById<TextView>(R.id.text)
    }

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        model.onBind(item)
        ViewUtils.setVisible(properties, item.selected)
        val imagePath = item.imagePath
        // Pictures load through the listener only when the category allows it and the path is
        // non-empty.
        if (categoryViewItem.loadPictures &&  !TextUtils.isEmpty(imagePath)) {
            model.loadPicture(position, item, picture)
        } else {
            // Otherwise a Picasso request with the placeholder replaces any earlier request into
            // this view, so a recycled tile does not keep the previous picture.
            Picasso.get().load("file:///sdcard/nofileatall.jpg").placeholder(R.drawable.landscape_thumb_placeholder).into(picture)
        }
        ViewUtils.setVisible(trialStandaloneIcon, false)
        // Available items derive lock from unlocked and let isNew hide the plain lock, so an
        // available, new, locked item shows only newLockedIcon; unavailable items use item.locked
        // directly.
        if (item.available) {
            val isNew = item.isNew
            val unlocked = item.unlocked
            val locked = !unlocked

            lockedIcon.setVisibility(if (unlocked || isNew) View.GONE else View.VISIBLE)
            if (locked) lockedIcon.setImageDrawable(fallbackDrawable)
            ViewUtils.setVisible(newLockedIcon, isNew && locked)
            ViewUtils.setVisible(newIcon, isNew && !locked)

        } else {
            val isNew = item.isNew
            val locked = item.locked
            ViewUtils.setVisible(newIcon, isNew && !locked)
            ViewUtils.setVisible(lockedIcon, !isNew && locked)
            ViewUtils.setVisible(newLockedIcon, isNew && locked)
        }

        //title
        val hasTitle = item.hasTitle
        ViewUtils.setVisible(titleContainer, hasTitle)
        if (hasTitle) {
            val title = item.titleString
            titleText.setVisibility(if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE)
            titleText.setText(title)

            val leftPadding = itemView.context.resources
                .getDimensionPixelSize(R.dimen.half_content_margin)
            val trial = item.trial
            ViewUtils.setVisible(trialIcon, trial)
            // With the trial icon beside the title the text gets no left padding; otherwise it
            // gets half_content_margin pixels.
            val padding = if (trial) 0 else leftPadding
            titleText.setPadding(padding, titleText.getPaddingTop(), titleText.getPaddingRight(), titleText.getPaddingBottom())

        } else {
            val trial = item.trial
            // An untitled trial item overrides the badge choices above and shows only the
            // standalone trial icon.
            if (trial) {
                ViewUtils.setVisible(newIcon, false)
                ViewUtils.setVisible(newLockedIcon, false)
                ViewUtils.setVisible(lockedIcon, false)

                //no title: only the standalone trial icon is shown
                ViewUtils.setVisible(trialStandaloneIcon, trial)
            }
        }

        // Old listeners are dropped first because this holder may have served another item.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)

        itemView.setSelected(item.selected)
        // With focus navigation on, the selected tile also takes focus.
        if (BuildFlags.focusNavigation && item.selected) {
            itemView.setSelected(true)
            itemView.requestFocus()
        }

        itemView.setActivated(item.activated)
        // Clicks report getLayoutPosition at click time, so the position stays current even if it
        // shifted since bind.
        itemView.setOnLongClickListener(View.OnLongClickListener { v -> model.onItemLongClick(getLayoutPosition(), item) })
        itemView.setOnClickListener(View.OnClickListener { v ->
            AppLog.info("LandscapeOrganizerFragment", "onItemClick %s -> %d", item.name, getLayoutPosition())
            this.model.onItemClick(getLayoutPosition(), item)
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            picture.setClipToOutline(true)
        }
        ViewUtils.setVisible(bottomRightIcon, item.hasBottomRightIcon)
        ViewUtils.setVisible(footer, item.hasFooter)
        // Footer text is set only when the footer shows; a hidden footer keeps whatever text it
        // had.
        if (item.hasFooter) footerText.text = FooterTexts.getText(item.footerKey)
    }

}

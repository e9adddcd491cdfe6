/*
 * Base guide step that shows an offer as an AlertDialog with a custom layout. Subclasses fill in
 * the title, summary, image, caption and button text through the setters before show(), and
 * override onAccept, onCancel and onDismissed. Tapping the button or the image calls onAccept and
 * then dismisses the dialog; cancelling calls onCancel, and every close ends in onDismissed.
 * release() cancels a dialog that is still on screen.
 */
package app.guide

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import build.BuildFlags
import i18n.Strings
import platform.Clock
import yo.app.R

open class OfferDialog(host: GuideController) : GuideStep(host) {
    private var title: String? = null
    private var summary: String? = null
    private var imageResId = 0
    private var dialog: Dialog? = null
    private var captionText = Strings.get("New")
    private var buttonText = Strings.get("Try")
    /**
     * Set right before the dialog shows, so subclasses can measure how long it stayed open.
     */
    protected var startTime: Long = 0
        private set

    private fun accept() {
        onAccept()
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(mainActivity)
        val view = LayoutInflater.from(mainActivity).inflate(R.layout.new_feature_dialog_layout, null)
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.summary).text = summary
        val captionTextView = view.findViewById<TextView>(R.id.caption_text)
        captionTextView.visibility = View.VISIBLE
        captionTextView.text = captionText
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val button = view.findViewById<Button>(R.id.ok_button)
        button.text = buttonText
        button.setOnClickListener {
            accept()
            // accept() runs before dismiss(), so on this path onAccept precedes onDismissed.
            dialog.dismiss()
        }
        val imageView = view.findViewById<ImageView>(R.id.image)
        imageView.setImageDrawable(ResourcesCompat.getDrawable(mainFragment.resources, imageResId, null))
        // The image is hidden outside portrait orientation when the flag is set
        imageView.visibility = if ((mainFragment.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT && BuildFlags.isDebug)) View.GONE else View.VISIBLE
        imageView.setOnClickListener {
            accept()
            dialog.dismiss()
        }
        // Android runs the cancel listener and then the dismiss listener when a dialog is
        // cancelled, so cancelling triggers both onCancel and onDismissed.
        dialog.setOnCancelListener { onCancel() }
        dialog.setOnDismissListener { onDismissed() }
        this.dialog = dialog
        startTime = Clock.now()
        dialog.show()
    }

    override fun show() {
        showDialog()
    }

    open fun onAccept() {
        // The base versions of these three hooks throw NullPointerException, so any subclass that
        // shows the dialog must override each one.
        throw NullPointerException()
    }

    protected open fun onCancel() {
        throw NullPointerException()
    }

    protected open fun onDismissed() {
        throw NullPointerException()
    }

    fun setButtonText(buttonText: String) {
        this.buttonText = buttonText
    }

    fun setCaptionText(captionText: String) {
        this.captionText = captionText
    }

    fun setImageResId(imageResId: Int) {
        this.imageResId = imageResId
    }

    fun setSummary(summary: String?) {
        this.summary = summary
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun release() {
        super.release()
        val dialog = this.dialog
        if (dialog != null) {
            // Cancelling a dialog that is showing also runs the subclass's onCancel and
            // onDismissed.
            dialog.setOnShowListener(null)
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }
}

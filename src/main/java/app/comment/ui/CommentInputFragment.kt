/*
 * Shows a comment entry panel over a dimming overlay and sends the trimmed text through a
 * CommentViewModel shared with the parent fragment. setupView must run first, because it creates
 * the binding that show, hide, isInputVisible and every listener read. It also registers the
 * status listener that disables input while a send is running. show stores the target, fills the
 * optional reply label, focuses the input and raises the keyboard, and hide undoes those steps.
 * The visibility listener gets false when the panel opens and true when it closes.
 */
package app.comment.ui

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comment.model.CommentTarget
import app.comment.model.CommentViewModel
import i18n.Strings
import status.ProcessStatus
import ui.ViewUtils
import yo.location.ui.mp.search.view.EditTextWithBackListener

class CommentInputFragment : Fragment() {
    /**
     * Assigned in setupView, so reading it earlier throws.
     */
    private lateinit var binding: CommentBinding
    /**
     * Set by show and read by onSendClick, where checkNotNull throws if show has not run yet.
     */
    private var target: CommentTarget? = null
    private var viewModel: CommentViewModel? = null
    /**
     * Called with false from show and true from hide, and cleared in onDestroyView.
     */
    private var visibilityListener: ((Boolean)->Unit)? = null

    override fun onDestroyView() {
        // Detaches the status listener so the view model no longer drives views of the destroyed
        // layout.
        viewModel?.setStatusListener(null)
        visibilityListener = null
        super.onDestroyView()
    }

    private fun onOverlayTouch(v: View, event: MotionEvent): Boolean {
        return handleBack()
    }

    private fun handleBack(): Boolean {
        // A running send consumes back and overlay touches without closing, so the panel cannot be
        // dismissed mid-send.
        if (ViewUtils.isVisible(binding.progressView)) {
            return true
        }
        if (binding.container.visibility == View.VISIBLE) {
            hide()
            return true
        }
        // Returning false leaves the event to the caller when the panel is already hidden.
        return false
    }

    private fun onFocusChanged(v: View, hasFocus: Boolean) {
        var color = Color.parseColor("#00000000")
        // The overlay dims while the input has focus or a send is running, and overlay taps are
        // then routed to handleBack.
        if (hasFocus || ViewUtils.isVisible(binding.progressView)) {
            color = Color.parseColor("#66000000")
            binding.overlay.setOnTouchListener { v, event -> onOverlayTouch(v, event) }
        }
        binding.overlay.setBackgroundColor(color)
    }

    fun hide() {
        // Focus is cleared and the keyboard hidden before the container collapses and the overlay
        // loses its dim.
        binding.commentInput.clearFocus()
        val imm = binding.commentInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
        imm.hideSoftInputFromWindow(binding.commentInput.windowToken, 0)
        binding.container.visibility = View.GONE
        binding.overlay.setBackgroundColor(Color.parseColor("#00000000"))
        visibilityListener?.let { it(true) }
    }

    private fun onSendClick(v: View) {
        val rawComment = binding.commentInput.getText()
        // Surrounding whitespace is trimmed, the same rule the text watcher uses to enable
        // sending.
        val comment = rawComment?.trim().toString()
        viewModel?.sendComment(comment, checkNotNull(target))
    }

    fun setupView(view: ViewGroup) {
        val activity = checkNotNull(activity)
        val parent = checkNotNull(parentFragment)
        // Scoped to the parent fragment, so the parent and this panel share one view model
        // instance.
        viewModel = ViewModelProviders.of(parent).get(CommentViewModel::class.java)
        viewModel?.setStatusListener { processState: ProcessStatus ->
            val inProgress = processState === ProcessStatus.PROGRESS
            ViewUtils.setVisible(binding.progressView, inProgress)
            ViewUtils.setVisible(binding.sendButton, !inProgress)
            binding.commentInput.setEnabled(!inProgress)
            if (processState === ProcessStatus.SUCCESS) {
                hide()
            }
            if (processState === ProcessStatus.ERROR) {
                Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            }
        }

        binding = CommentBinding(view)
        binding.commentInput.setOnFocusChangeListener(View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            onFocusChanged(v, hasFocus)
        })
        binding.commentInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Whitespace-only text keeps send disabled, e.g. "  " trims to length 0.
                binding.sendButton.setEnabled(s.trim().length > 0)
            }
        })

        binding.commentInput.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnImeBackListener {
            override fun onImeBack(editText: EditTextWithBackListener, text: String?): Boolean {
                // Back pressed while the keyboard is up closes the whole panel, not just the
                // keyboard.
                hide()
                return false
            }
        })


        binding.sendButton.setOnClickListener { v -> onSendClick(v) }
        // Sets the initial state from the current text, and the watcher keeps it in sync
        // afterwards.
        binding.sendButton.setEnabled(binding.commentInput.text != null && binding.commentInput.text.length > 0)

    }

    fun isInputVisible(): Boolean {
        return ViewUtils.isVisible(binding.container)
    }

    fun setVisibilityListener(listener: ((Boolean)->Unit)?) {
        visibilityListener = listener
    }

    fun show(target: CommentTarget, replyTo: String?) {
        val context = checkNotNull(context)
        this.target = target
        // A null or empty replyTo hides both reply views.
        val isReply = !replyTo.isNullOrEmpty()
        ViewUtils.setVisible(binding.replyToText, isReply)
        ViewUtils.setVisible(binding.replyToLabel, isReply)
        if (isReply) {
            binding.replyToText.text = replyTo
        }
        binding.container.visibility = View.VISIBLE
        // Each show starts from an empty input, which the watcher turns into a disabled send
        // button.
        binding.commentInput.setText("")
        binding.commentInput.requestFocus()
        binding.commentInput.hint = Strings.get("Add a comment")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
        imm.showSoftInput(binding.commentInput, InputMethodManager.SHOW_IMPLICIT)
        visibilityListener?.let { it(false) }
    }

}

/*
 * Looks up each view of the comment input once, from the given root, so the input code reaches
 * them as properties. A view id that the root lacks makes construction fail.
 */
package app.comment.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.app.R
import yo.location.ui.mp.search.view.EditTextWithBackListener

/**
 * The views of the comment input (layout comment_input).
 */
class CommentBinding(root: ViewGroup) {
    val overlay: View = root.findViewById(R.id.overlay)
    val container: View = root.findViewById(R.id.container)
    val replyToLabel: View = root.findViewById(R.id.reply_to_label)
    /**
     * This is typed TextView, unlike the plain Views, so its text can be set directly.
     */
    val replyToText: TextView = root.findViewById(R.id.reply_to_text)
    val commentInput: EditTextWithBackListener = root.findViewById(R.id.comment_input)
    val sendButton: View = root.findViewById(R.id.send_button)
    val progressView: View = root.findViewById(R.id.progress_view)
}

package app.comment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comment.model.Comment
import app.comment.model.CommentTarget
import app.comment.model.CommentViewModel
import engine.Engine
import yo.app.R

/**
 * The comments on the home location, from the comments server, with the comment input as a child:
 * "Comment" opens it, a tap on a comment opens it as a reply to that comment, and back closes it.
 * The list is read again each time the input closes.
 */
class CommentsFragment : Fragment() {
    lateinit var input: CommentInputFragment
    /**
     * Read again on each use; a null home id throws, so this screen needs a home set.
     */
    private val subjectId get() = Engine.getInstance().store().userStore().resolveHomeId()!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.comments, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        input = CommentInputFragment()
        // commitNow adds the input at once, before it is set up and used below.
        childFragmentManager.beginTransaction().add(input, "input").commitNow()
        input.setupView(view.findViewById(R.id.comment_layout))
        // Disabled while the input is hidden, so back then leaves the screen.
        val back = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = input.hide()
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)
        input.setVisibilityListener { hidden ->
            back.isEnabled = !hidden
            // The list is loaded again on each close, so a comment just sent shows up.
            if (hidden) showComments(view.findViewById(R.id.comments))
        }
        view.findViewById<View>(R.id.add_comment).setOnClickListener { input.show(CommentTarget(subjectId, null), null) }
        showComments(view.findViewById(R.id.comments))
    }

    private fun showComments(list: LinearLayout) {
        // Each call sends its own request; the list is cleared only when the answer comes.
        ViewModelProviders.of(this).get(CommentViewModel::class.java).loadComments(subjectId) { comments ->
            list.removeAllViews()
            // Each comment, its replies under it (a reply whose comment is not loaded stands alone).
            fun thread(comment: Comment): List<Comment> = listOf(comment) + comments.filter { it.parentId == comment.id }.flatMap { thread(it) }
            // Roots are the comments whose parent is not in the list, those with no parent
            // included. E.g. A, B replying to A, and C replying to an unloaded X give A, B, C.
            for (comment in comments.filter { c -> comments.none { it.id == c.parentId } }.flatMap { thread(it) }) {
                list.addView(TextView(list.context).apply {
                    // A reply gets one arrow, however deep it is.
                    text = (if (comment.parentId != null) "↳ " else "") + comment.text
                    setPadding(16, 16, 16, 16)
                    // The comment's text is passed as what the reply answers.
                    setOnClickListener { input.show(CommentTarget(subjectId, comment.id), comment.text) }
                })
            }
        }
    }
}

/*
 * Drives CommentsActivity against a local CommentServer, whose address is put into the settings
 * before each test and which is stopped after it. Server replies arrive on another thread, so each
 * test waits with idleUntil, which runs the main looper's queued tasks until the list or a toast
 * shows the result, and only then asserts.
 */
package app.comment.ui

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.CommentServer
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest {
    private lateinit var server: CommentServer
    private val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = CommentServer.start()
        // commit writes at once, so the address is stored before any send.
        settings.edit().putString("comment_server", server.url).commit()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Gives up silently after 5 seconds; the test's next assertion then fails instead.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Built when the test instance is created, which is before startServer runs.
     */
    private val activity = Robolectric.buildActivity(CommentsActivity::class.java).setup().get()
    private val container get() = activity.findViewById<View>(R.id.container)
    private val input get() = activity.findViewById<EditText>(R.id.comment_input)
    private val send get() = activity.findViewById<View>(R.id.send_button)
    private val comments get() = activity.findViewById<LinearLayout>(R.id.comments)

    private fun sendComment(text: String) {
        input.setText(text)
        send.performClick()
    }

    @Test
    fun aSentCommentShowsProgressThenTheInputHidesAndTheListHoldsIt() {
        activity.findViewById<View>(R.id.add_comment).performClick()
        // Adding a new comment shows the input with focus and no reply label.
        assertTrue(container.isShown && input.hasFocus())
        assertFalse(activity.findViewById<View>(R.id.reply_to_label).isShown)
        // The surrounding spaces are trimmed: the list shows Nice view.
        sendComment("  Nice view ")
        assertTrue(activity.findViewById<View>(R.id.progress_view).isShown)
        // While the send runs, the send button is hidden and the input is disabled.
        assertFalse(send.isShown || input.isEnabled)
        idleUntil { comments.childCount == 1 }
        assertFalse(container.isShown)
        assertEquals("Nice view", (comments.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun backClosesTheInput() {
        activity.findViewById<View>(R.id.add_comment).performClick()
        // The first back closes the input without finishing; only the second finishes the
        // activity.
        activity.onBackPressed()
        assertFalse(container.isShown)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imeBackClosesTheInput() {
        activity.findViewById<View>(R.id.add_comment).performClick()
        // A back key release sent through the pre-IME path, the way the keyboard's back key
        // arrives.
        input.dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(container.isShown)
    }

    @Test
    fun sendNeedsNonBlankTextAndAReplyNamesItsCommentAndIsListedUnderIt() {
        activity.findViewById<View>(R.id.add_comment).performClick()
        input.setText("   ")
        // Blank text leaves send disabled.
        assertFalse(send.isEnabled)
        sendComment("First")
        idleUntil { comments.childCount == 1 }
        activity.findViewById<View>(R.id.add_comment).performClick()
        sendComment("Other")
        idleUntil { comments.childCount == 2 }
        // Clicking the first listed comment starts a reply to it, named in the reply label.
        comments.getChildAt(0).performClick()
        assertEquals("First", activity.findViewById<TextView>(R.id.reply_to_text).text.toString())
        assertTrue(activity.findViewById<View>(R.id.reply_to_label).isShown)
        sendComment("Second")
        idleUntil { comments.childCount == 3 }
        // The reply is listed right under First, at index 1 and before Other, with an arrow in
        // front.
        assertEquals("↳ Second", (comments.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun aFailedSendSaysSoAndKeepsTheInput() {
        // With the server stopped first, the send fails: an Error toast appears, and the input
        // stays open with send shown again.
        server.stop()
        activity.findViewById<View>(R.id.add_comment).performClick()
        sendComment("Lost")
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        assertTrue(container.isShown && send.isShown)
    }
}

/*
 * Builds requests to "comment_server" at /comments, with the subject and the optional parent
 * URL-encoded into the query. Sending also passes the text as the request's third argument.
 * Loading turns the JSON "comments" array into Comment objects for the caller's callback. Only one
 * status listener is held; setting a new one replaces it.
 */
package app.comment.model

import net.ServerRequest
import status.ProcessStatus
import java.net.URLEncoder

/**
 * Sends comments to the comments server and reads them back. The status listener hears PROGRESS
 * when a comment is sent, then SUCCESS or ERROR.
 */
class CommentViewModel : androidx.lifecycle.ViewModel() {
    private var statusListener: ((ProcessStatus) -> Unit)? = null

    fun setStatusListener(listener: ((ProcessStatus) -> Unit)?) {
        statusListener = listener
    }

    fun sendComment(text: String, target: CommentTarget) {
        statusListener?.invoke(ProcessStatus.PROGRESS)
        // With no parent nothing is added; parentId "a b" adds "&parent=a+b", because URLEncoder
        // turns spaces into plus signs.
        val parent = target.parentId?.let { "&parent=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val request = ServerRequest("comment_server", "/comments?target=" + URLEncoder.encode(target.subjectId, "UTF-8") + parent, text)
        // The listener is read when the request finishes, so one that is set or cleared meanwhile
        // decides who hears the result.
        request.onFinishCallbackFun = { statusListener?.invoke(if (request.isSuccess) ProcessStatus.SUCCESS else ProcessStatus.ERROR) }
        request.start()
    }

    fun loadComments(subjectId: String, callback: (List<Comment>) -> Unit) {
        val request = ServerRequest("comment_server", "/comments?target=" + URLEncoder.encode(subjectId, "UTF-8"))
        // When the answer carries no JSON, the callback is not called, so the caller's list stays
        // as it was.
        request.onFinishCallbackFun = {
            val items = request.json?.getJSONArray("comments")
            if (items != null) {
                callback((0 until items.length()).map { i ->
                    val item = items.getJSONObject(i)
                    // A JSON null "parent" becomes a null parentId, which marks a top-level
                    // comment.
                    Comment(item.getString("id"), if (item.isNull("parent")) null else item.getString("parent"), item.getString("text"))
                })
            }
        }
        request.start()
    }
}

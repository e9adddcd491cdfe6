/*
 * A loaded comment: its id, the parent id or null, and its text.
 */
package app.comment.model

class Comment(val id: String, val parentId: String?, val text: String)

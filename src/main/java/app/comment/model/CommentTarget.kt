package app.comment.model

/**
 * What a comment is about (subjectId), and the comment it replies to, if any.
 */
class CommentTarget(val subjectId: String, val parentId: String?)

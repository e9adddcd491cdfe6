/*
 * Pairs a read-only message text with a read-only boolean flag.
 */
package messages

class ErrorMessage(val text: String, val flag: Boolean)

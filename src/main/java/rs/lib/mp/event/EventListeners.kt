/*
 * Wraps a Kotlin lambda as an EventListener, for Java and Kotlin callers.
 */
package rs.lib.mp.event

object EventListeners {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}

fun <T> createListener(block: (T) -> Unit): EventListener<T> = EventListeners.create(block)

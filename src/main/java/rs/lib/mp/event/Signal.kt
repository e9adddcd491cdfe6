package rs.lib.mp.event

/**
 * Dispatches values to its listeners, in the order they were added. Listeners may be removed,
 * also while a dispatch runs; a listener added during a dispatch gets the next one.
 */
open class Signal<T> {
    private val listeners = ArrayList<Any>()

    fun add(listener: (T) -> Unit) {
        // A listener added twice is called twice, and remove takes out one of them.
        listeners.add(listener)
    }

    fun add(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun remove(listener: EventListener<in T>) {
        listeners.remove(listener)
    }

    fun hasListener(listener: EventListener<in T>): Boolean = listeners.contains(listener)

    fun removeAll() {
        listeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    open fun dispatch(value: T? = null) {
        // A copy is walked, so listeners may add or remove during the dispatch. One added now is
        // not in the copy.
        for (listener in listeners.toTypedArray()) {
            // Skips a listener that an earlier one removed during this dispatch.
            if (!listeners.contains(listener)) continue
            if (listener is EventListener<*>) {
                (listener as EventListener<T?>).onEvent(value)
            } else {
                (listener as (T?) -> Unit)(value)
            }
        }
    }
}

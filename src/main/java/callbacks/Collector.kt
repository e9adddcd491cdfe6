package callbacks

/**
 * Hands each value that is found to the caller.
 */
fun interface Collector<T> {
    fun call(value: T)
}

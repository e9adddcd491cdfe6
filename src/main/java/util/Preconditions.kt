/*
 * Guards that throw IllegalState, IllegalArgument or NullPointer exceptions with the given
 * message; checkNotNull returns the value as non-null for chaining.
 */
package util

object Preconditions {
    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun checkArgument(condition: Boolean, message: String) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

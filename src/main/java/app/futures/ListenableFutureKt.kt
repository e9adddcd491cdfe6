/*
 * Blocks until the future completes and returns its value. Cancellation, a failed computation or
 * an interruption is reported to ErrorReporter and becomes null.
 */
package app.futures

import com.google.common.util.concurrent.ListenableFuture
import diagnostics.ErrorReporter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

fun <V> ListenableFuture<V>.getOrNull(): V? {
    return try {
        get()
    } catch (e: CancellationException) {
        ErrorReporter.report(e)
        null
    } catch (e: ExecutionException) {
        ErrorReporter.report(e)
        null
    } catch (e: InterruptedException) {
        ErrorReporter.report(e)
        null
    }
}

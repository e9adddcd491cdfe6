package coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app's coroutine context. It holds no job: each scope made from it gets its own, so a
 * cancelled or failed load leaves the others running.
 */
object AppCoroutines {
    val context: CoroutineContext = EmptyCoroutineContext
    val common: CoroutineContext
        get() = context
}

package coroutine

import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The app's coroutine context: one failed load doesn't cancel the others.
 */
object AppCoroutines {
    val context: CoroutineContext = SupervisorJob()
    val common: CoroutineContext
        get() = context
}

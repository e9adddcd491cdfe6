/*
 * Checks getOrNull on three settled ResolvableFutures. A future set to a value gives that value
 * back. A future holding an exception gives null, and so does a cancelled one, instead of
 * throwing.
 */
package app.futures

import androidx.concurrent.futures.ResolvableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenableFutureKtTest {
    @Test
    fun failedOrCancelledFutureGivesNull() {
        val done = ResolvableFuture.create<String>().apply { set("v") }
        val failed = ResolvableFuture.create<String>().apply { setException(IllegalStateException()) }
        val cancelled = ResolvableFuture.create<String>().apply { cancel(false) }
        assertEquals("v", done.getOrNull())
        assertNull(failed.getOrNull())
        assertNull(cancelled.getOrNull())
    }
}

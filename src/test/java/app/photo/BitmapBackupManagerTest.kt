/*
 * Tests BitmapBackupManager's backup and restore by key. backup() queues a bitmap in a private
 * "cache" map, and the test treats that map as the list of writes not yet done. Each test resets
 * the manager's private singleton, so getInstance builds a fresh one. waitForTheWrites polls that
 * map under the manager's monitor until it is empty or 5 s have passed.
 */
package app.photo

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapBackupManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetTheEarlierTestsInstance() {
        // Clears the static "instance" field through reflection, so no manager is shared from an
        // earlier test.
        BitmapBackupManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * A 4 × 3 bitmap filled with red.
     */
    private fun bitmap() = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun waitForTheWrites(manager: BitmapBackupManager) {
        val pending = BitmapBackupManager::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(manager) as Map<*, *>
        val deadline = System.currentTimeMillis() + 5000
        while (synchronized(manager) { pending.isNotEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun backupIsRestoredOnceFromTheFile() {
        val manager = BitmapBackupManager.getInstance(context)
        manager.backup("mask", bitmap())
        waitForTheWrites(manager)
        assertTrue(File(context.cacheDir, "photo_backup/mask.bak").exists())
        // Once written, no file descriptor of the process may still point at the backup file.
        assertEquals(0, openCount(File(context.cacheDir, "photo_backup/mask.bak")))
        // A restore decodes the file once; a second restore of the same key returns null.
        val restored = manager.restore("mask")!!
        assertEquals(4, restored.width)
        assertEquals(Color.RED, restored.getPixel(1, 1))
        assertNull(manager.restore("mask"))
    }

    @Test
    fun restoreBeforeTheWriteHandsBackTheSameBitmap() {
        val manager = BitmapBackupManager.getInstance(context)
        val bitmap = bitmap()
        // The test holds the manager's monitor across both calls and expects restore to hand back
        // the very bitmap passed to backup.
        synchronized(manager) {
            manager.backup("photo", bitmap)
            assertSame(bitmap, manager.restore("photo"))
        }
    }

    @Test
    fun backupAfterARestoreRecyclesOnlyItsOwnBitmap() {
        val manager = BitmapBackupManager.getInstance(context)
        val restored = bitmap()
        val second = bitmap()
        // A backup, a restore and a second backup of the same key run under the monitor. After the
        // write, only the second bitmap may be recycled; the restored one must stay usable.
        synchronized(manager) {
            manager.backup("photo", restored)
            manager.restore("photo")
            manager.backup("photo", second)
        }
        waitForTheWrites(manager)
        assertFalse(restored.isRecycled)
        assertTrue(second.isRecycled)
    }
}

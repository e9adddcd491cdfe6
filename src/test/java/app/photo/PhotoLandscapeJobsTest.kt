/*
 * Tests the jobs around photo landscapes: loading a .yla file into the activity, listing the
 * stored files and their thumbnails, saving by file or into a document storage, and finding a free
 * name. Tasks run through runToEnd, which idles the main looper while it polls. The sample file is
 * copied from the test resources, and openCount checks through /proc that no descriptor is left
 * open. Each test works in the helper's author directory or the app's cache and files folders,
 * with options set in the "settings" preferences.
 */
package app.photo

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import app.eraser.AvailableNameTask
import app.landscape.MainScreen
import app.landscape.ui.LandscapeActivity
import app.photo.loader.PhotoAndMaskLoadTask
import landscape.organizer.LandscapeOrganizerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.task.Task
import server.NameServer
import settings.FeatureUtils
import thumbnail.LandscapeThumbnailHelper
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Runs the task to its end, the main thread doing what is due meanwhile.
 */
internal fun <T : Task> T.runToEnd(): T {
    // Polls every 5 ms for up to 10 s, idling the main looper so work posted there can finish. It
    // returns the task even if it has not finished, so callers check the task's own result.
    start()
    val deadline = System.currentTimeMillis() + 10000
    while (!isFinished && System.currentTimeMillis() < deadline) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return this
}

/**
 * The sample landscape (96 x 64, sky above row 40 but for a hill, horizon level 40), copied into dir.
 */
internal fun copySample(dir: File, name: String = "sample.yla"): File =
    File("src/test/resources/landscape/sample.yla").copyTo(File(dir, name))

/**
 * How many of the process's open files are the file (read from Linux's /proc).
 */
internal fun openCount(file: File): Int =
    File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalFile }.getOrNull() == file.canonicalFile }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val helper = PhotoLandscapeHelper(context)
    /**
     * The author landscape directory is created up front, since several tests write into it.
     */
    private val landscapeDir = File(helper.getDirectoryPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)).apply { mkdirs() }

    /**
     * A new photo landscape: the sample's photo as the picked photo, its mask as the erased sky.
     */
    private fun newPhoto(name: String): PhotoData {
        // The photo and the mask both come from the sample's zip entries; the manifest's name is
        // the only field set.
        val sample = ZipFile(copySample(context.cacheDir, "new.yla"))
        val photo = File(context.cacheDir, "picked.jpg")
        sample.getInputStream(sample.getEntry("photo.jpg")).use { input -> photo.outputStream().use { input.copyTo(it) } }
        val manifest = LandscapeManifest().apply { this.name = name }
        return PhotoData(LandscapeInfo("#temp", manifest), Uri.fromFile(photo)).apply {
            mask = BitmapFactory.decodeStream(sample.getInputStream(sample.getEntry("mask.png")))
        }
    }

    private fun load(uri: Uri): PhotoData {
        // The manifest is loaded first, and its info then drives the photo and mask load with the
        // arguments 0 and true.
        val manifestTask = LoadManifestTask(uri).runToEnd()
        assertTrue(manifestTask.getPhotoResult().success)
        val task = PhotoAndMaskLoadTask(PhotoData.fromLandscapeInfo(manifestTask.getPhotoResult().info), 0, true).runToEnd()
        return task.result!!
    }

    @Test
    fun ylaHandedToTheActivityIsShownAsPhotoLandscape() {
        val uri = Uri.fromFile(copySample(context.cacheDir))
        val screen = MainScreen()
        try {
            // The screen counts as ready once the host has a PhotoLandscape whose container is
            // attached; a throwing host.landscape counts as not ready.
            val fragment = screen.open({
                val host = it.landscapeController?.host
                host != null && (runCatching { host.landscape }.getOrNull() as? PhotoLandscape)?.getContainer()?.parent != null
            }, Intent(Intent.ACTION_VIEW, uri, context, LandscapeActivity::class.java))
            val landscape = fragment.landscapeController!!.host.landscape as PhotoLandscape
            // The landscape's info is the same object that LandscapeInfoCollection holds under the
            // URI string.
            assertSame(landscape.info, LandscapeInfoCollection.get(uri.toString()))
            assertEquals(40f, landscape.view.skyHorizonLevel)
            val photo = (landscape.view.container.children.single { it.name == "photo" } as Sprite).texture.bitmap
            assertEquals(96, photo.width)
            // Per the sample: (80, 10) is sky above row 40 and becomes transparent, (35, 35) is
            // the hill and stays opaque, and (80, 55) is below the horizon.
            assertEquals(0, Color.alpha(photo.getPixel(80, 10)))
            assertEquals(255, Color.alpha(photo.getPixel(35, 35)))
            assertEquals(255, Color.alpha(photo.getPixel(80, 55)))
        } finally {
            screen.close()
        }
    }

    @Test
    fun openedAndLoadedLandscapeLeavesItsFileClosed() {
        val file = copySample(landscapeDir, "closed.yla")
        assertTrue(LoadManifestTask(Uri.fromFile(file)).runToEnd().getPhotoResult().success)
        // Both the manifest load and the full load must leave no descriptor open on the file.
        assertEquals(0, openCount(file))
        load(Uri.fromFile(file))
        assertEquals(0, openCount(file))
    }

    @Test
    fun storedLandscapesAreListedWithThumbnailsMadeOnce() {
        val file = copySample(landscapeDir)
        File(landscapeDir, "notes.txt").writeText("not a landscape")
        // list() returns only the .yla file and leaves out the text file.
        assertEquals(listOf(file), PhotoLandscapeHelper.list(landscapeDir))
        val info = LandscapeInfo(Uri.fromFile(file).toString(), LandscapeManifest().apply { deserialize("""{"views":[{"rotation":90}]}""") })
        val path = File(helper.getDirectoryPath(3), file.name + ".thumb_new2").path
        // The manifest's view rotation of 90 swaps the requested sizes: 48 and 32 come out as a
        // bitmap 32 wide and 48 high.
        val thumbnail = LandscapeThumbnailHelper().generateThumbnail(Uri.fromFile(file), info, 48, 32, path)
        val bitmap = BitmapFactory.decodeFile(thumbnail.path)
        assertEquals(32, bitmap.width)
        assertEquals(48, bitmap.height)
        // With the source deleted, the second call must return the same thumbnail, so an existing
        // thumbnail file is reused.
        file.delete()
        assertEquals(thumbnail, LandscapeThumbnailHelper().generateThumbnail(Uri.fromFile(file), info, 48, 32, path))
    }

    @Test
    fun aSaveDropsTheThumbnailThatTheListMadeOfTheLandscape() {
        val file = copySample(landscapeDir)
        // Loading the organizer's list makes a thumbnail for the stored landscape; the loop waits
        // up to 10 s for the user items.
        val list = LandscapeOrganizerViewModel().apply { load() }
        val deadline = System.currentTimeMillis() + 10000
        while (list.loadingUserItems && System.currentTimeMillis() < deadline) Thread.sleep(5).also { shadowOf(Looper.getMainLooper()).idle() }
        val thumbnail = File(Uri.parse(list.categories.value.single { it.id == "author" }.items.single().thumbnailUrl).path!!)
        assertTrue(thumbnail.exists())
        // Saving the landscape must delete that thumbnail.
        assertTrue(SaveLandscapeTask(load(Uri.fromFile(file)), null).runToEnd().isSuccess)
        assertFalse(thumbnail.exists())
    }

    @Test
    fun saveByFileWritesYlaThatLoadsBack() {
        val data = newPhoto("p1")
        // Saving under the name "p1" writes p1.yla in the author directory and stores that path as
        // the info's localPath.
        assertTrue(SaveLandscapeTask(data, "p1").runToEnd().isSuccess)
        val file = helper.getFile("p1.yla", PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)
        assertEquals(file.path, data.landscapeInfo.localPath)
        val loaded = load(Uri.fromFile(file))
        assertEquals("p1", loaded.landscapeInfo.manifest.name)
        assertEquals(500, loaded.landscapeInfo.manifest.defaultView.horizonLevel)
        assertEquals(96, loaded.photo.width)
        // The mask's sky pixel reads back as red.
        assertEquals(Color.RED, loaded.mask.getPixel(80, 10))
    }

    @Test
    fun compressedSaveDeflatesThePhoto() {
        assertTrue(SaveLandscapeTask(newPhoto("p3"), "p3").apply { setCompress(true) }.runToEnd().isSuccess)
        ZipFile(helper.getFile("p3.yla", PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)).use {
            // With compression set, the photo entry is stored deflated.
            assertEquals(ZipEntry.DEFLATED, it.getEntry("photo.jpg").method)
        }
    }

    @Test
    fun saveByDocumentWritesYlaIntoTheStorage() {
        val storage = File(context.filesDir, "storage").apply { mkdirs() }
        // With document storage on, the save goes into a "MY" folder under the storage URI instead
        // of the author directory.
        settings.edit().putBoolean("document_storage", true).putString("landscape_storage", Uri.fromFile(storage).toString()).commit()
        assertTrue(SaveLandscapeTask(newPhoto("p2"), "p2").runToEnd().isSuccess)
        val file = File(storage, "MY/p2.yla")
        assertEquals(listOf(file), PhotoLandscapeHelper.list(File(storage, "MY")))
        assertEquals("p2", load(Uri.fromFile(file)).landscapeInfo.manifest.name)
    }

    @Test
    fun takenNameMovesToTheNextFreeOneLocally() {
        // With p1 and p2 taken, the next free name is p3 and the counter becomes 3.
        File(landscapeDir, "p1.yla").createNewFile()
        File(landscapeDir, "p2.yla").createNewFile()
        val task = AvailableNameTask().runToEnd()
        assertEquals("p3", task.result)
        assertEquals(3L, task.counter)
    }

    @Test
    fun takenNameMovesToTheNextFreeOneRemotely() {
        // The name server starts with "p5" and the saved counter is 4. With auth on and the
        // server's URL in the settings, the task is expected to return p6 even though a local
        // p6.yla exists.
        val server = NameServer.start("p5")
        try {
            settings.edit().putBoolean("auth_enabled", true).putString("name_server", server.url).commit()
            FeatureUtils.putLong("savedAuthorLandscapeCounter", 4)
            File(landscapeDir, "p6.yla").createNewFile()
            assertEquals("p6", AvailableNameTask().runToEnd().result)
        } finally {
            server.stop()
        }
    }
}

/*
 * Robolectric tests, drawn with native graphics, pin down photo-landscape rules. They check that a
 * manifest keeps its values through a JSON round trip and that copy() is independent of the
 * original. They check that a .yla holding plain text does not load, and that a 90° turn carries a
 * half-size mask along so the sky goes transparent. The thumbnail must tint masked sky, and free
 * names must get the next numeric suffix. Each test makes its own solid-colour bitmaps and files,
 * so tests share no state.
 */
package app.photo

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.bitmap.BitmapTransforms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Filled with one colour through eraseColor, so the pixel checks can compare exact colour
     * values.
     */
    private fun bitmap(width: Int, height: Int, color: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun manifestKeepsItsValuesThroughJsonAndCopy() {
        // The first entry of "views" is what comes back as defaultView.
        val manifest = LandscapeManifest().apply { deserialize("""{"name":"p1","type":"picture","views":[{"horizonLevel":40,"rotation":90,"wantSky":true}]}""") }
        val back = LandscapeManifest().apply { deserialize(manifest.serializeToString()) }
        assertEquals("p1", back.name)
        assertEquals(40, back.defaultView.horizonLevel)
        assertEquals(90, back.defaultView.rotation)
        assertTrue(back.defaultView.wantSky)
        // Editing the copy's name and default view must leave the original at "p1" and 40, so the
        // copy does not share its view with the original.
        val copy = manifest.copy()
        copy.name = "p2"
        copy.defaultView.horizonLevel = 10
        assertEquals("p1", manifest.name)
        assertEquals(40, manifest.defaultView.horizonLevel)
        // A new manifest starts with no horizon level set.
        assertFalse(LandscapeManifest().defaultView.isHorizonLevelSet)
    }

    @Test
    fun fileWithoutManifestDoesNotOpen() {
        val file = File(context.cacheDir, "photo.yla").apply { writeText("not a zip") }
        assertFalse(LoadManifestTask(Uri.fromFile(file)).runToEnd().getPhotoResult().success)
    }

    @Test
    fun turnedPhotoLosesTheSkyThatItsSmallerMaskMarks() {
        // Left half red, right half green; the mask, half the size, marks the top half as sky.
        val photo = bitmap(40, 20, Color.GREEN).apply { for (x in 0 until 20) for (y in 0 until 20) setPixel(x, y, Color.RED) }
        // Its five red rows are the top half of a 20x10 mask, so the mask must be scaled to the
        // 40x20 photo before it is applied.
        val mask = bitmap(20, 10, Color.TRANSPARENT).apply { for (x in 0 until 20) for (y in 0 until 5) setPixel(x, y, Color.RED) }
        // The 40x20 photo turns to 20x40. Its left (red) half ends up on top, and its top (sky)
        // half ends up in the right column, x ≥ 10.
        val turned = BitmapTransforms.rotateWithMask(90, photo, mask)
        assertEquals(20, turned.width)
        assertEquals(40, turned.height)
        assertEquals(Color.RED, turned.getPixel(5, 5))
        assertEquals(Color.GREEN, turned.getPixel(5, 35))
        // At x=15 the sky has been cut out both above and below, while x=5 keeps red and then
        // green.
        assertEquals(0, Color.alpha(turned.getPixel(15, 5)))
        assertEquals(0, Color.alpha(turned.getPixel(15, 35)))
    }

    @Test
    fun thumbnailTintsTheMaskedSky() {
        val data = PhotoData(LandscapeInfo("#temp", LandscapeManifest()), null as Uri?)
        data.photo = bitmap(40, 20, Color.GREEN)
        // The top 10 of 20 rows are sky.
        data.mask = bitmap(40, 20, Color.TRANSPARENT).apply { for (x in 0 until 40) for (y in 0 until 10) setPixel(x, y, Color.RED) }
        // A 20-pixel thumbnail keeps the 2:1 ratio, so its height is 10. Row 2 lies in the sky and
        // row 8 in the ground.
        val thumbnail = BitmapTransforms.scaledThumbnail(data, 20)
        assertEquals(10, thumbnail.height)
        val sky = thumbnail.getPixel(10, 2)
        // The sky pixel has moved away from pure green toward blue.
        assertTrue(Color.blue(sky) > 150 && Color.green(sky) < 220)
        assertEquals(Color.GREEN, thumbnail.getPixel(10, 8))
    }

    @Test
    fun namesAndFilesFollowTheLandscapeName() {
        val helper = PhotoLandscapeHelper(context)
        val dir = File(helper.getDirectoryPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)).apply { mkdirs() }
        File(dir, "p1.yla").createNewFile()
        File(dir, "p1_2.yla").createNewFile()
        // p1 and p1_2 are taken, so the next free name is p1_3. The name p4 is free and is
        // returned unchanged.
        assertEquals("p1_3", helper.findFreeFileName("p1", PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES))
        assertEquals("p4", helper.findFreeFileName("p4", PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES))
        val info = LandscapeInfo("#temp", LandscapeManifest().apply { name = "p7" })
        // The file name is the manifest name plus ".yla".
        assertEquals("p7.yla", PhotoLandscapeHelper.getLandscapeFileName(info))
    }
}

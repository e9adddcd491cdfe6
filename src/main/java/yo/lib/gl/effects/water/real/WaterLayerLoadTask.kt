package yo.lib.gl.effects.water.real

import android.graphics.BitmapFactory
import app.logging.AppLog
import core.AppContext
import rs.lib.android.pixi.DataTexture
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.TaskEvent
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.server.AppdataServer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Gets what the water layer draws with: its textures from the app data server into
 * <filesDir>/appdata/water, the landscape's water mask (the alpha of the asset
 * landscape/<id>/water_mask.png, when there is one) and the waves' animation data; then the layer
 * takes them. A texture that can't be had is not drawn.
 */
class WaterLayerLoadTask(private val layer: WaterLayer) : BackgroundTask() {
    private val dir = File(AppContext.getContext().filesDir, "appdata/water")
    private var mask: DataTexture? = null

    override fun doRun() {
        for (name in TEXTURES) {
            try {
                // Each texture is fetched on its own. A failed one is logged and the rest still
                // come.
                AppdataServer.fetch("${AppdataServer.APPDATA_URL}/water/$name", File(dir, name), AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)
            } catch (e: IOException) {
                AppLog.info("WaterLayerLoadTask", "No water texture %s: %s", name, e)
            }
        }
        // A missing or undecodable mask ends doRun here with no mask, and the task still succeeds.
        val bitmap = try {
            AppContext.getContext().assets.open("landscape/${layer.landscapeView.info.id}/water_mask.png").use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } ?: return
        val alpha = ByteBuffer.allocate(bitmap.width * bitmap.height)
        // Row by row from the top, keeping the top byte of each ARGB pixel, its alpha, as one byte
        // a texel.
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) alpha.put((bitmap.getPixel(x, y) ushr 24).toByte())
        mask = DataTexture(layer.landscapeView.renderer.renderFactory, bitmap.width, bitmap.height, 1, alpha, 1)
    }

    override fun doFinish(event: TaskEvent) {
        // On failure the layer gets nothing, not even afterPreload.
        if (!isSuccess) return
        mask?.let { layer.waterMaskTexture = it }
        layer.loadGeoWavesAnimationData("water/waves.txt")
        // Loaded from the local path even when its fetch failed.
        layer.loadTexture(WaterLayer.TextureType.RIPPLE, File(dir, "ripple_0.jpg").absolutePath)
        // Called last, after the mask and textures are in place.
        layer.afterPreload()
    }

    private companion object {
        val TEXTURES = listOf("foam_0.jpg", "ice_0.jpg", "noise_0.jpg", "ripple_0.jpg")
    }
}

/*
 * Builds an ocean scene from a water layer, a sea-life part, a seagull part and a sky reflection,
 * and keeps them in step with landscape settings. Setup runs in stages: doInit creates the parts,
 * attach wires the projector and reflection, and after attach the water layer is sized and placed
 * under the land content. Preloading downloads and loads the wave sound and one extra sound file
 * alongside the water layer load, all under a timeout. Custom JSON flags switch the beach and the
 * sea-life parts whenever the info changes.
 */
package app.ocean

import android.os.Build
import rs.lib.sound.SoundPlayer
import bird.BirdLandscapePart
import java.io.File
import rs.lib.json.JsonUtil
import kotlin.math.abs
import math.MathUtils
import projection.PerspectiveProjector
import rs.lib.mp.task.BuildTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TimeoutTask
import sky.SkyModel
import platform.Clock
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.model.appdata.AppdataFileDownloadTask
import yo.lib.model.appdata.AppdataRepository
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.model.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer

    lateinit var oceanLifePart: OceanLandscape2

    private lateinit var birds: BirdLandscapePart
    lateinit var reflection: LandscapeReflection
    private var ambientSound: SoundPlayer? = null

    var soundLoadTask: OceanSoundController.LoadTask? = null

    var soundFile: File? = null

    override fun doInit() {
        val view = ShinerOcclusionLayer(this)
        setView(view)
        view.setLandParallaxRadiusVector(0f, 0f)
        view.setVectorScale(1f)
        waterLayer = WaterLayer(view)

        oceanLifePart = OceanLandscape2(waterLayer)
        landPart.add(oceanLifePart)

        birds = BirdLandscapePart(300f, "birds", "life")

        birds.setVectorOffset(-100f)
        birds.birdType = "seagull"

        birds.setVectorHeight(0f)
        landPart.add(birds)
        reflection = LandscapeReflection(context)
    }

    override fun doAttach() {
        projector = PerspectiveProjector()

        // The camera sits one landscape height back along negative Z, with a field of view of 25.
        projector.setFieldOfView(25f)
        projector.setCameraZ(-height.toFloat())
        projector.setScreenHeight(height)

        // Index 0 puts the reflection beneath every other child of the landscape.
        addChildAt(reflection, 0)
        val skyModel = skyPart.model
        val skySource = SkyModel.ReflectionSource(skyModel)
        reflection.setSkySource(skySource)
        applyLayerSettings()
    }

    override fun doContributePreloadTask(parent: CompositeTask) {
        val preloadPackTask = CompositeTask()
        preloadPackTask.name = "OceanLandscape.preloadTask"
        val context = context
        val contentLoadTask = BuildTask(Clock.threadController, object : TaskBuilder {
            override fun build(): Task {
                val task = CompositeTask()
                task.name = "Ocean.main"

                // sound file
                val soundFileTask = OceanSoundController.createDownloadTask()
                // Loading starts only after a successful download; a failed download leaves the
                // water layer without a sound controller. The load task is kept so that disposal
                // can cancel it.
                soundFileTask.onFinishCallbackFun = go@{
                    if (!soundFileTask.isSuccess()) return@go
                    val loadTask = OceanSoundController.LoadTask(context, soundFileTask.file)
                    loadTask.onFinishCallbackFun = {
                        if (loadTask.isSuccess()) {
                            waterLayer.soundController = loadTask.soundController
                        }
                    }
                    loadTask.start()
                    soundLoadTask = loadTask
                }
                task.add(soundFileTask)

                // download a single sound file
                val file = "landscape/ocean/titanic_sinking_0.ogg"
                val titanicSoundTask = AppdataFileDownloadTask(file, AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)

                // On failure soundFile stays null.
                titanicSoundTask.onFinishCallbackFun = { f ->
                    val task = f.task as AppdataFileDownloadTask
                    if (task.isSuccess()) {
                        soundFile = task.getResultFile()
                    }
                }
                task.add(titanicSoundTask)

                return task
            }
        })
        contentLoadTask.onStartSignal.add {
            contentLoadTaskStart(contentLoadTask)
        }
        preloadPackTask.add(contentLoadTask)
        preloadPackTask.add(WaterLayerLoadTask(waterLayer))
        // The content downloads and the water layer load are wrapped together in a timeout of
        // 2000.
        parent.add(TimeoutTask(2000, preloadPackTask))
    }

    override fun doDispose() {
        waterLayer.dispose()
        ambientSound?.dispose()
        // Cancellation is posted to the clock thread controller instead of running directly here.
        Clock.threadController.post { ->
            soundLoadTask?.cancel()
        }
        super.doDispose()
    }

    override fun doPlayChange(value: Boolean) {
        updatePlayState()
    }

    override fun doLandscapeContextChange() {
        updatePlayState()
        updateWaveAmplitude()
    }

    private fun updatePlayState() {
        ambientSound?.setPlay(isPlay)
    }

    private fun updateWaveAmplitude() {
        val waveHeight = abs(context.windSpeed)
        // Wind speed 4 to 12 maps onto 0.5 to 1, which is then scaled by 0.2. Under a linear map,
        // wind 8 gives 0.75 and a volume of 0.15.
        ambientSound?.setVolume(MathUtils.map(waveHeight, 4f, 12f, 0.5f, 1f) * 0.2f)
    }

    private fun applyLayerSettings() {
        // Throws IllegalStateException when info is missing. Both flags default to true when they
        // are absent from the custom JSON.
        val info = checkNotNull(info)
        val json = info.getCustomJson()
        waterLayer.showBeach = JsonUtil.getBoolean(json, "sand", true)
        val life = JsonUtil.getBoolean(json, "fishAndShips", true)
        // nothing to do when life parts are already in the wanted state
        if (life == (oceanLifePart.parent != null)) return
        // The ocean life part's parent marks the current state, and the birds follow it, so both
        // parts are added or removed together.
        if (life) {
            landPart.add(oceanLifePart)
            landPart.add(birds)
        } else {
            landPart.remove(oceanLifePart)
            landPart.remove(birds)
        }
    }

    override fun doInfoChange(delta: LandscapeInfoDelta) {
        applyLayerSettings()
    }

    override fun doAfterAttach() {
        val json = checkNotNull(info).getCustomJson()
        val sand = JsonUtil.getBoolean(json, "sand", true)
        val landscapeScene = landPart.getContainer()
        waterLayer.reflection = reflection
        waterLayer.setX(0f)
        waterLayer.setY(0f)
        waterLayer.setSize(width.toFloat(), height.toFloat())
        // API level 24 and up turns on the SSS flag, global foam and foam shadow. Interactive
        // water also needs a GL version of at least 3.
        val richEffects = Build.VERSION.SDK_INT >= 24
        waterLayer.showSSS = richEffects
        waterLayer.showBeach = sand
        waterLayer.showDeepWater = false
        waterLayer.showLocalFoam = true
        waterLayer.showGlobalFoam = richEffects
        waterLayer.showFoamShadow = richEffects
        waterLayer.showInteractiveWater = richEffects and (renderer.glVersion >= 3)
        // Index 0 keeps the water beneath the other land content.
        landscapeScene.addChildAt(waterLayer, 0)
    }

    override fun setupScreenshot(shotId: String, callback: Runnable) {
        // The life part is emptied and refilled with the vessels due now, and then the callback
        // runs synchronously.
        oceanLifePart.clear()
        oceanLifePart.spawnDueVessels(Clock.now())
        callback.run()
    }

    override fun setupVideoCapture(trackId: String) {
        // Video capture starts from an empty sea-life part.
        oceanLifePart.clear()
    }
}

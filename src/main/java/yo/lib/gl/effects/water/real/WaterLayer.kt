/*
 * Draws a landscape's water surface as a sprite, as either liquid water or ice depending on the
 * season. doInit computes the manifest projection, chooses the state and builds the uniform
 * arrays. It also creates one shared framebuffer for the geometric waves and the two ripple
 * simulations, compiles the shader and then calls reflectSky. Sky changes and play changes call
 * reflectSky again; it may switch state and recompile, then recomputes sun or moon, wind, fog,
 * rain and colour, and setWindSpeed rewrites single slots of the shared params arrays. doRender
 * advances time and wind offsets, uploads every uniform, binds textures and draws one quad clipped
 * to the water mask rectangle.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import math.Easing
import core.AppContext
import diagnostics.CrashReporter
import app.landscape.LandscapeViewModel
import oc.LandscapeUnits
import p6.Quad
import rs.lib.android.pixi.DataTexture
import rs.lib.android.pixi.TextureTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import x5.Framebuffer
import app.logging.AppLog
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.model.WaterManifest
import z6.Color
import z6.Shader
import geom.Vector2
import z6.Vector4
import sky.SkyModel

/**
 * The params arrays and several vectors are shared state: doInit creates them, setWindSpeed and
 * reflectSky overwrite single slots, and doRender only reads them, so setWindSpeed must not run
 * before doInit.
 */
class WaterLayer(val landscapeView: LandscapeView) : Sprite() {
    val skyModel: SkyModel
        get() = landscapeView.skyModel
    /**
     * Must be set before the first doRender, which requests mipmaps for its texture and binds it
     * to unit 0.
     */
    lateinit var reflection: LandscapeReflection
    /**
     * Four-float uniform in the order camY, angleX, normalized wind speed, biasY; slot 2 starts at
     * 0 and is filled by setWindSpeed.
     */
    internal lateinit var params: FloatArray
    /**
     * dirZ, Fresnel F0, high-frequency wave height, opacity; in the liquid state, setWindSpeed
     * rescales slots 1 to 3 from wind and nonMetal.
     */
    internal lateinit var params2: FloatArray
    /**
     * lengthyReflections, smoothReflections, low-frequency wave height, lfWaveFrequency; doRender
     * uploads a copy whose slot 2 is zeroed until the geometric waves have loaded.
     */
    internal lateinit var params3: FloatArray
    /**
     * lfWaveChoppy, reflectionPercent and the two wave frequencies copied from waveFrequency.
     */
    internal lateinit var params4: FloatArray
    /**
     * Foam threshold, amount, ambient and global amount; written and uploaded only while
     * isFoamVisible() is true.
     */
    internal lateinit var params5: FloatArray
    internal lateinit var rot: Vector4
    /**
     * Slots: unitsToMeters, horizontal extent of the sun or moon glow, horizon row counted from
     * the bottom, and the fog fade set by setFog.
     */
    private lateinit var fogParams2: FloatArray
    var isInitialized: Boolean = false
        private set

    /**
     * Per-state working copy of manifest; setWindSpeed writes windSpeed, lfWindSpeed and
     * waterSpeed here while reading base values from manifest, so repeated calls do not compound.
     */
    private lateinit var currentManifest: WaterManifest
    /**
     * Indexed by TextureType.index; NUM only supplies the array size of 4.
     */
    private var textures: Array<TextureTask?> = arrayOfNulls(TextureType.NUM.index)

    /**
     * 1x1 texture bound to unit 2 while no ripple texture task has finished.
     */
    private lateinit var rippleDummy: DataTexture
    private var nonMetal = 0f

    /**
     * Wall-clock milliseconds taken at the end of doInit; doRender measures elapsed seconds from
     * it.
     */
    var timeStart: Long = 0
    private var width = 0f
    private var height = 0f

    enum class TextureType (val index:Int) {
        RIPPLE(0), FOAM(1), ICE(2), NOISE(3), NUM(4)
    }

    /**
     * Kind of water shown now: ice or liquid.
     */
    private var state = State.UNKNOWN

    /**
     * Water mask texture used in shaders to mask water reflections so they show where they should be.
     */
    var waterMaskTexture: DataTexture? = null


    /**
     * Each show flag only adds or leaves out one shader macro in recompileShaders; after init a
     * change recompiles on the GL thread, before init the value is picked up by doInit.
     */
    var showSSS: Boolean = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    var showBeach: Boolean = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    /**
     * FOAM_LOCAL is added only when currentManifest.allowFoam; together with showGlobalFoam it
     * also decides isFoamVisible.
     */
    var showLocalFoam: Boolean = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    var showGlobalFoam: Boolean = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    /**
     * FOAM_SHADOW, like both foam macros, is dropped when the manifest does not allow foam.
     */
    var showFoamShadow: Boolean = true
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    var showDeepWater: Boolean = false
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }


    /**
     * Besides the INTERACTIVE macro, this gates the ripple updates in doRender and the binding of
     * the ripple normal textures to units 5 and 6.
     */
    var showInteractiveWater: Boolean = false
        set(value) {
            field = value
            if (isInitialized) {
                renderer.runOnGl  { recompileShaders() }
            }
        }

    /**
     * 256x256 framebuffer shared by geoWaves and both ripple simulations; created in doInit and
     * released in doDispose only when GL was initialized.
     */
    private lateinit var fbo: Framebuffer
    /**
     * Sum of dt over playing frames only, passed to the ripple updates.
     */
    private var globalTime = 0f
    /** Earlier time in seconds relative to timeStart. */
    private var lastTimeSec: Float = 0f
    /**
     * On assignment, play starts only if the landscape plays, the water is liquid and the layer is
     * on a stage.
     */
    var soundController: OceanSoundController? = null
        set(value) {
            field = value
            value?.setPlay(isSoundPlaying() && stage != null)
        }

    /**
     * The default 200x200 size also creates the hit rectangle, and isInteractive lets doMotion
     * receive pointer events.
     */
    init {
        name = "waterLayer"
        setSize(200f, 200f)
        isInteractive = true
    }

    /**
     * Season "winter" selects ice and any other season selects liquid. Textures are requested on
     * every call, but loadTexture returns early once a load has succeeded. With an unchanged state
     * it returns before rebuilding currentManifest, so values that setWindSpeed wrote earlier
     * survive. A change rebuilds currentManifest from manifest, after which reflectSky recompiles
     * and calls setWindSpeed again.
     */
    private fun chooseState() {
        val filesDir = AppContext.getContext().filesDir
        val textureDir = File(filesDir, "appdata/water")
        val season = landscapeContext.environment().season
        if (season == "winter") {
            loadTexture(TextureType.ICE, textureDir.absolutePath + "/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, textureDir.absolutePath + "/noise_0.jpg", 60)
            if (state == State.ICE) return
            state = State.ICE
            currentManifest = manifest.clone()
            currentManifest.setIceParameters()
        } else {
            loadTexture(TextureType.FOAM, textureDir.absolutePath + "/foam_0.jpg", 44)
            if (state == State.LIQUID) return
            state = State.LIQUID
            currentManifest = manifest.clone()
        }
        soundController?.setPlay(isSoundPlaying())
    }

    fun loadGeoWavesAnimationData(path: String) {
        CrashReporter.info("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return
        geoWaves.loadAnimationData(landscapeView.renderer, path)
    }

    /**
     * With skyClearness 0 this gives 1. With a fully clear sky it drops to the eased wind value,
     * and because of the clamp only windSpeedNorm up to 0.17 has any effect. Ice always gives 1.
     */
    private fun getNonMetal(): Float {
        return if (state == State.LIQUID) 1.0f - (1 - Easing.easeOut(Easing.clamp(windSpeedNorm, 0f, 0.17f))) * skyClearness else 1.0f
    }

    /**
     * Slot 1 caches the ice shader and slot 0 the water shader; the also-blocks return a cached
     * shader from the function. Only a missing slot loads water/shaders/<name>.glsl with the
     * current macros, so recompileShaders applies changed macros to the cached shader with
     * setMacros.
     */
    private fun getShader(state: State): Shader {
        val name = if (state == State.ICE) {
            "ice".also { shaders[1]?.let { return it } }
        } else {
            "water".also { shaders[0]?.let { return it } }
        }

        val factory = renderer.shaderFactory
        val path = "water/shaders/$name.glsl"
        return factory.load(renderer, path, currentManifest.macros).also { shaders[if (state == State.ICE) 1 else 0] = it }
    }

    /**
     * Returns at once if the slot already holds a task that succeeded; otherwise a new task is
     * created and stored in the slot.
     */
    fun loadTexture(type: TextureType, path: String, flags: Int = 42) {
        textures[type.index]?.let { if (it.isSuccess()) return }
        CrashReporter.info("WaterLayer.loadTexture($type, $path)")
        val factory = landscapeView.renderer.renderFactory
        textures[type.index] = factory.createTexture(landscapeView.renderer, path, flags)
    }

    private fun isFoamVisible(): Boolean {
        return currentManifest.allowFoam && (showGlobalFoam or showLocalFoam)
    }

    /**
     * Sound plays only for liquid water while the landscape plays.
     */
    private fun isSoundPlaying(): Boolean {
        return landscapeView.landscape.isPlay() && state == State.LIQUID
    }

    private fun onLandscapePlayChange(value: Any?) {
        soundController?.setPlay(isSoundPlaying())
        reflectSky()
    }

    private fun onSkyChange(event: DeltaEvent) {
        reflectSky()
    }

    private var shaders = arrayOfNulls<Shader>(2)

    private var quad = Quad()
    /**
     * Keeps resolution's orientation in step with the stage: for example, 1080x1920 on a landscape
     * stage has x and y swapped to 1920x1080.
     */
    private val onStageResize: EventListener<Any> = EventListener<Any> {
        val stage = stage
        checkNotNull(stage)
        if (stage.isPortraitOrientation && resolution.x>resolution.y || !stage.isPortraitOrientation && resolution.x<resolution.y) {
            resolution = resolution.swapXY()
        }
    }

    /**
     * The macro list is rebuilt from the base manifest each time, so switching a flag off removes
     * its macro. NO_MASK is added when no water mask texture is set. geoWaves receives the same
     * list.
     */
    private fun recompileShaders() {
        currentManifest.macros = manifest.macros.toMutableList()
        if (waterMaskTexture == null) {
            currentManifest.macros.add("NO_MASK")
        }
        if (showSSS) {
            currentManifest.macros.add("SSS")
        }
        if (showBeach) {
            currentManifest.macros.add("BEACH")
        }
        if (showDeepWater) {
            currentManifest.macros.add("DEEP_WATER")
        }
        if (currentManifest.allowFoam) {
            if (showLocalFoam) currentManifest.macros.add("FOAM_LOCAL")
            if (showGlobalFoam) currentManifest.macros.add("FOAM_GLOBAL")
            if (showFoamShadow) currentManifest.macros.add("FOAM_SHADOW")
        }
        if (showInteractiveWater) {
            currentManifest.macros.add("INTERACTIVE")
        }
        shader = getShader(state)
        shader?.setMacros(currentManifest.macros)
        geoWaves.recompileShaders(currentManifest.macros)
    }

    /**
     * Does nothing until GL is initialized. Rechecks the season first, recompiling only on a state
     * change, then derives every sky-dependent uniform.
     */
    private fun reflectSky() {
        if (!isGlInitialized) return
        val before = state
        chooseState()
        if (before != state) {
            recompileShaders()
        }

        // Squaring makes clearness fall quickly with clouds: cover 0.5 gives 0.25.
        skyClearness = (1f - landscapeContext.weather().sky.cloudCover()).pow(2)

        val globalHorizonLevel = landscapeView.globalHorizonLevel

        // The sun disc counts as visible while its top edge, y minus the radius, lies above the
        // horizon line in global coordinates (smaller y).
        skyModel.findSunPoint(tempPoint)
        var sunSize = skyModel.sunDiameter() * skyModel.scale() / 2f
        val localHorizonLevel = landscapeView.info.manifest.horizonLevel
        val horizonLevelInGlobal = localToGlobal(Point(0f, localHorizonLevel)).y
        val isSunVisible = tempPoint.y - sunSize < horizonLevelInGlobal

        val shinerColor: Int
        val occlusionFactor: Float

        if (isSunVisible) {
            skyModel.findSunPoint(tempPoint)
            shinerColor = skyModel.sunColor()
            occlusionFactor =
                landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, sunSize)
        } else {
            // Below the horizon the moon takes over with a white colour, its own radius and its
            // own occlusion.
            skyModel.findMoonPoint(tempPoint)
            sunSize = skyModel.moonDiameter() * skyModel.scale() / 2f
            shinerColor = 0xffffff
            occlusionFactor =
                landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, sunSize)
        }
        val wind = landscapeContext.weather().wind
        setWindSpeed(abs(landscapeContext.windSpeed()))
        val windDirection = wind.direction
        // A non-finite wind direction falls back to -90 degrees.
        if (windDirection.value().isInfinite() || windDirection.value().isNaN()) {
            setWindDirection(-90f)
        } else {
            setWindDirection(wind.direction.value())
        }
        // Glow width shrinks with the shiner's distance from the horizon: with radius 20, distance
        // 0 gives 20, distance 10 gives sqrt(0.625)*20 ≈ 15.8, and 26.7 or more gives 0.
        val horizontalDistance = sqrt(max(1f - abs(tempPoint.y - globalHorizonLevel) / sunSize * 0.75f, 0f)) * sunSize
        setFog(landscapeContext.fog.distance())
        setFogColor(landscapeContext.fog.color)
        fogParams2[1] = horizontalDistance
        // The water horizon is converted to global y and then flipped to a row counted from the
        // bottom: with resolution.y 1920, global 600 becomes 1319.
        val horizonLevel = currentManifest.horizonLevel
        fogParams2[2] = localToGlobal(Point(0f, horizonLevel)).y
        fogParams2[2] = resolution.y - fogParams2[2] - 1
        val precip = landscapeContext.weather().sky.precipitation
        // Reset to -100 first, so snow, no precipitation or rain of 0.0001 or less keep that
        // value.
        interactiveRain.setRainIntensity(-100f)
        if (precip.isRain()) {
            val precipitationIntensity = precip.intensity()
            if (precipitationIntensity > 0.0001f) {
                interactiveRain.setRainIntensity(precipitationIntensity)
            }
        }

        val ambientLightColor = Color(landscapeContext.light.ambientColor())
        // Liquid colour is base times ambient times 0.4 plus fog colour times 0.24; ice is only
        // base times ambient. Both are then squared channel by channel, so base 0.5, ambient 1 and
        // fog 0.5 give 0.32 and then 0.1024.
        if (state == State.LIQUID) {
            val waterColorFog = Color(landscapeContext.fog.color)
            waterColor.setFrom(Color(currentManifest.color))
            waterColor.setFrom(waterColor.toColor() * ambientLightColor)
            waterColor.setFrom(waterColor.toColor() * 0.39999998f + waterColorFog * 0.24000001f)
        } else {
            waterColor.setFrom(Color(currentManifest.color))
            waterColor.setFrom(waterColor.toColor() * ambientLightColor)
        }
        waterColor.setFrom(waterColor.toColor() * waterColor.toColor())

        nonMetal = getNonMetal()

        // Sun or moon x, y flipped to count from the bottom, radius, and strength as occlusion
        // times clearness times nonMetal.
        sunParams[0] = tempPoint.x
        sunParams[1] = resolution.y - tempPoint.y - 1
        sunParams[2] = sunSize
        sunParams[3] = occlusionFactor * skyClearness * nonMetal
        sunColor.setFrom(Color(shinerColor))
        sunColor.w = skyClearness
        // The w component tells the shader whether the sun (1) or the moon (0) is the light
        // source.
        ambientColor = Vector4(ambientLightColor, if (isSunVisible) 1f else 0f)
    }

    fun afterPreload() {
        reflectSky()
    }

    /**
     * Textures and geoWaves are disposed in every case; the ripples, dummy texture, framebuffer
     * and shaders are created in doInit, so they are released only when GL was initialized.
     */
    override fun doDispose() {
        for (texture in textures) {
            texture?.dispose()
        }
        geoWaves.dispose(isGlInitialized)
        if (isGlInitialized) {
            interactiveRain.dispose()
            interactiveTouch.dispose()
            rippleDummy.release()
            fbo.release()

            val factory = renderer.shaderFactory
            factory.dispose(shaders[0])
            factory.dispose(shaders[1])
            shader = null
        }
        soundController?.dispose()
        super.doDispose()
    }

    /**
     * Mask height is the mask texture height times its sampleSize, or the view height without a
     * mask; the projection is computed on manifest before chooseState derives currentManifest from
     * it.
     */
    override fun doInit() {
        val maskHeight: Int = waterMaskTexture?.let { it.height * it.sampleSize } ?: landscapeView.height
        manifest.computeProjection(maskHeight)
        chooseState()

        params = floatArrayOf(currentManifest.camY, currentManifest.angleX, 0f, currentManifest.biasY)
        params2 = floatArrayOf(currentManifest.dirZ, currentManifest.fresnelF0, currentManifest.waveHeight, currentManifest.opacity)
        params3 = floatArrayOf(currentManifest.lengthyReflections, currentManifest.smoothReflections, 0f, currentManifest.lfWaveFrequency)
        params4 = floatArrayOf(currentManifest.lfWaveChoppy, currentManifest.reflectionPercent, waveFrequency.x, waveFrequency.y)
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        rot = Vector4.rotationMatrix(currentManifest.angleX)

        val canvasWidth = landscapeView.width.toFloat()
        val canvasHeight = landscapeView.height.toFloat()
        // x and y are renderer pixels; z and w are the view's aspect ratios, so a 1080x1920 view
        // gives 0.5625 and about 1.778.
        resolution.x = renderer.width.toFloat()
        resolution.y = renderer.height.toFloat()
        resolution.z = canvasWidth / canvasHeight
        resolution.w = canvasHeight / canvasWidth
        fogParams2 = floatArrayOf(currentManifest.unitsToMeters, 0f, 0f, 1f)
        windOffset = Vector4(0f, 0f, 0f, 0f)
        time = Vector2(0f, 0f)

        // With a fixed flow the manifest direction is kept, because setWindDirection then returns
        // early.
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) {
            windDir = currentManifest.flowDirection
        }

        // Primes the wind and fog slots before reflectSky replaces them with weather values; 50000
        // is capped at 3700, so the fog fade starts at 1.
        setWindSpeed(1f)
        setFog(50000f)

        // One 4-byte pixel from a fixed int, rewound so DataTexture reads it from the start.
        val buf = ByteBuffer.allocate(4)
        buf.putInt(0x7f7fffff)
        buf.rewind()
        rippleDummy = DataTexture(renderer.renderFactory, 1, 1, 4, buf, 1)

        val size = 256
        fbo = Framebuffer(renderer, size, size)
        fbo.create()

        geoWaves.init(renderer, fbo)

        // The ripples are made whether or not interactive water is on, as it may be switched on
        // later.
        interactiveRain.init(renderer, fbo, 256, false, InteractiveRipple.Type.RAIN)
        // Rain uses a 256 grid and touch a 512 grid; both share the framebuffer created above.
        interactiveRain.setDamping(0.96f)
        interactiveRain.setScale(0.8f)
        interactiveTouch.init(renderer, fbo, 512, true, InteractiveRipple.Type.TOUCH)
        interactiveTouch.setDamping(0.99f)
        interactiveTouch.setSpeed(0.5f)
        interactiveTouch.setScale(0.1f)
        // The touch offset is chosen for this layer and later sent to the shader as the w of the
        // touch uniform.
        interactiveTouch.setOffset(interactiveTouch.getBestTextureOffset(this))
        // Needed here because reflectSky recompiles only when the state changes, and chooseState
        // has already set it.
        recompileShaders()
        reflectSky()

        AppLog.info("WaterLayer.doInit()")
        // lastTimeSec starts at 0, so the first frame's dt is just the time since this line.
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0f
        isInitialized = true
    }

    /**
     * Scratch point shared by reflectSky and doMotion; each overwrites it before use.
     */
    private val tempPoint = Point()
    private var touchID = -1
    /**
     * Pointer position is made local and divided by the view size, so x 540 on a 1080-wide view
     * becomes 0.5. A press swaps in a new wakepoint, a drag reuses it, and any other event
     * unregisters it and resets touchID to -1.
     */
    override fun doMotion(e: PointerEvent) {
        tempPoint.set(e.x, e.y)
        e.isHandled = true
        val r = globalToLocal(tempPoint, tempPoint)
        r.x /= landscapeView.width.toFloat()
        r.y /= landscapeView.height.toFloat()
        if (e.isDown()) {
            if (touchID != -1) {
                interactiveTouch.unregisterWakepoint(touchID)
            }
            touchID = interactiveTouch.registerWakepoint()
            interactiveTouch.onTouch(this, r, touchID)
        } else if (e.isDragging()) {
            interactiveTouch.onTouch(this, r, touchID)
        } else {
            interactiveTouch.unregisterWakepoint(touchID)
            touchID = -1
        }
    }

    private var waveFrequency = Vector2()
    private var waterColor: Vector4 = Vector4(1f)
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var sunColor = Vector4(1f)
    private var ambientColor = Vector4(1f)
    private var uvRatio = Vector2()
    /**
     * x and y hold the high-frequency offset, wrapped at 27; z and w hold the low-frequency
     * offset, wrapped at 1.
     */
    var windOffset: Vector4 = Vector4()
    var windDir = Vector2(1f, 0f)
    private var geoWaves = GeometricWaves()
    /**
     * x is the low-frequency phase and y the high-frequency phase, both kept in [0, 1).
     */
    var time: Vector2 =  Vector2()
    private var interactiveRain: InteractiveRipple = InteractiveRipple()
    var interactiveTouch: InteractiveRipple = InteractiveRipple()

    /**
     * dt is 0 while the landscape is paused, so time, offsets, globalTime and ripples all freeze,
     * but lastTimeSec keeps moving and resuming causes no jump.
     */
    override fun doRender(transform: FloatArray) {
        val play = landscapeView.landscape.isPlay()
        val timeSec = (System.currentTimeMillis() - timeStart).toFloat() /1000
        val dt = if (play) timeSec - lastTimeSec else 0f
        lastTimeSec = timeSec
        globalTime += dt
        // For a 1080x600 layer on a 1080x1920 renderer: x = 1, y = 1080*600/(1920*1080) = 0.3125.
        uvRatio.array[0] = width / renderer.width
        uvRatio.array[1] = renderer.width * height / (renderer.height * width)
        time.x += currentManifest.waterSpeedLf * dt
        time.y += currentManifest.waterSpeed * dt
        // Keeps only the fraction: 2.3 becomes 0.3 and -0.2 becomes 0.8.
        time.x = time.x - floor(time.x.toDouble()).toFloat()
        time.y = time.y - floor(time.y.toDouble()).toFloat()

        // A fixed flow adds 0.1/unitsToMeters, so that water keeps moving with no wind.
        val dirForce = if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) 0.1f / currentManifest.unitsToMeters else 0f
        val posIncHF = windDir.scaled((currentManifest.windSpeed + dirForce) * dt)
        val posIncLF = windDir.scaled((currentManifest.lfWindSpeed + dirForce) * dt)
        windOffset += Vector4(posIncHF, posIncLF)
        // Kotlin's % keeps the sign, so negative offsets stay in (-27, 0] and (-1, 0].
        windOffset.x %= 27f
        windOffset.y %= 27f
        windOffset.z %= 1f
        windOffset.w %= 1f

        // With transform[0] = 2/width (no zoom) this is 1; a 2x zoom gives 0.5.
        val cameraDistance = 1f / (width * 0.5f * transform[0])
        // The max guards the division, since 2/cameraDistance - 2 is 0 at distance 1; at that
        // distance the (1 - cameraDistance) factor makes the result 0 anyway.
        val cameraTouchX = ((-transform[12] - 1f) / max((2f / cameraDistance - 2f), 1e-8f) * 2f - 1f) * (1f - cameraDistance) * 0.5f
        val cameraTouchY = transform[13] * 0.5f + 0.5f - (uvRatio.array[1] / cameraDistance)
        // Blending and scissoring are off for the offscreen wave and ripple passes that draw into
        // the framebuffer.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        // render GeometricWaves to texture
        if (showInteractiveWater && play) {
            // Ripples advance only while interactive water is shown and the landscape plays.
            interactiveRain.update(dt, globalTime)
            interactiveTouch.update(dt, globalTime)
        }
        // Cloned so that zeroing the wave height while geoWaves is unloaded does not lose the
        // value stored by setWindSpeed.
        val params3Local = params3.clone()
        if (!geoWaves.isLoaded()) {
            params3Local[2] = 0f
        }
        geoWaves.update(params3Local, time.x, windOffset)

        // Scissoring is switched back on for the final water draw.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        val shader = checkNotNull(shader)
        shader.use()
        shader.setUniform("resolution", resolution.toArray(), 1)
        shader.setUniform("touch", floatArrayOf(cameraTouchX, (-cameraDistance * cameraTouchY), cameraDistance, interactiveTouch.offset.y), 1)
        shader.setUniformVector("uv_ratio", uvRatio.array, 1)
        shader.setUniform("params", params, 1)
        shader.setUniform("params2", params2, 1)
        shader.setUniform("params3", params3Local, 1)
        shader.setUniform("params4", params4, 1)
        if (isFoamVisible()) {
            shader.setUniform("params5", params5, 1)
        }
        shader.setUniform("color", waterColor.toArray(), 1)
        shader.setUniformMatrix("rotation", rot.toArray(), 1)
        shader.setUniform("offset", windOffset.toArray(), 1)
        shader.setUniform("fog_params", fogParams.toArray(), 1)
        shader.setUniform("fog_params2", fogParams2, 1)
        shader.setUniform("sun_params", sunParams, 1)
        shader.setUniform("sun_color", sunColor.toArray(), 1)
        shader.setUniform("ambient", ambientColor.toArray(), 1)
        shader.setUniformVector("time", time.array, 1)
        // Units: 0 reflection, 1 mask, 2 ripple or dummy; liquid adds 3 wave data, 4 foam and 5
        // and 6 ripple normals; ice uses 3 for ice and 4 for noise.
        reflection.texture.requestMipmapsGeneration()
        reflection.texture.bind(0)
        waterMaskTexture?.bind(1)
        val rippleTexture = textures[TextureType.RIPPLE.index]
        (if (rippleTexture == null || !rippleTexture.isFinished()) rippleDummy else rippleTexture.bitmapTexture as Texture).bind(2)
        if (state == State.LIQUID) {
            geoWaves.getDataTexture().bind(3)
            textures[TextureType.FOAM.index]?.bitmapTexture?.bind(4)
            if (showInteractiveWater) {
                interactiveRain.getNormalTexture().bind(5)
                interactiveTouch.getNormalTexture().bind(6)
            }
        } else {
            textures[TextureType.ICE.index]?.bitmapTexture?.bind(3)
            textures[TextureType.NOISE.index]?.bitmapTexture?.bind(4)
        }
        // The mask rectangle, in [0,1] with top at 0, is mapped into screen uv with y flipped and
        // shifted by cameraTouchY. A full mask with cameraUvY 1 and shift 0 gives uv (0,1,1,0),
        // and *2-1 turns that into clip corners (-1,1) and (1,-1).
        val cameraUvY = uvRatio.array[1] / cameraDistance
        val uvScreen = Vector4(0f, 0f, 1f, cameraUvY)
        val water = checkNotNull(landscapeView.info.water)
        val maskRectangle = if (water.maskRect == null) Rectangle(0f, 0f, 1f, 1f) else water.maskRect
        val uv = Vector4(
            uvScreen[0] + (uvScreen[2] - uvScreen[0]) * maskRectangle.left,
            uvScreen[1] + (uvScreen[3] - uvScreen[1]) * (1 - maskRectangle.top) + cameraTouchY,
            uvScreen[0] + (uvScreen[2] - uvScreen[0]) * maskRectangle.right,
            uvScreen[1] + (uvScreen[3] - uvScreen[1]) * (1 - maskRectangle.bottom) + cameraTouchY
        )
        val scissorRectVec4 = uv * 2.0f - 1.0f
        val scissorRect = Rectangle(scissorRectVec4[0], scissorRectVec4[1], scissorRectVec4[2] - scissorRectVec4[0], scissorRectVec4[3] - scissorRectVec4[1])
        // Blending is on so the shader's alpha mixes the water over what is already drawn.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        quad.draw(scissorRect, Rectangle(uv[0], uv[1], uv[2] - uv[0], uv[3] - uv[1]))
    }

    /**
     * Subscribes to sky, play and resize events, then syncs sound and uniforms at once instead of
     * waiting for the first event.
     */
    override fun doStageAdded() {
        skyModel.onChange.add(this::onSkyChange)
        landscapeView.landscape.onPlayChange.add(this::onLandscapePlayChange)
        checkNotNull(stage).onResize.add(onStageResize)
        soundController?.setPlay(isSoundPlaying())
        reflectSky()
    }

    /**
     * Unsubscribes from the same events and silences the sound while the layer is off stage.
     */
    override fun doStageRemoved() {
        checkNotNull(stage).onResize.remove(onStageResize)
        soundController?.setPlay(false)
        skyModel.onChange.remove(this::onSkyChange)
        landscapeView.landscape.onPlayChange.remove(this::onLandscapePlayChange)
    }

    fun setFog(distance: Float) {
        // Far fog is the larger of converted 7000 and the converted capped distance, multiplied by
        // 2 for oceans and 5 for other water.
        val farFogScale = if (currentManifest.type == WaterManifest.Type.OCEAN) 2 else 5
        // Fog distance is capped at 3700. fogParams2[3] = (distance/3700)^0.1, so 370 gives about 0.79
        // and 3700 or more gives 1.
        val fogGlobal = min(distance, 3700f)
        val farFog = LandscapeUnits.convert(7000f)
        fogParams[3] = max(farFog, LandscapeUnits.convert(fogGlobal)) * farFogScale
        fogParams2[3] = (fogGlobal / 3700f).pow(0.1f)
    }

    fun setFogColor(color: Int) {
        fogParams.setFrom(Color(color))
    }

    /**
     * Returns early for an unchanged size; otherwise updates the hit rectangle in place, or
     * creates it on first use.
     */
    override fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        val hitRect = hitRect
        if (hitRect == null) {
            setHitRect(Rectangle(0f, 0f, width, height))
        } else {
            hitRect.width = width
            hitRect.height = height
        }
    }

    /**
     * A fixed flow keeps the manifest direction. Otherwise (0,-1) is rotated by the given degrees
     * and pushed sideways: (0.6,-0.8) becomes (1.1,-0.8), which normalizes to about (0.81,-0.59),
     * and x of 0 is pushed right.
     */
    fun setWindDirection(degrees: Float) {
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) return

        windDir = Vector2(0f, -1f).rotated(degrees)

        // if the direction is more horizontal, make it even more so
        windDir += Vector2((if (windDir.x < 0) -0.5f else 0.5f), 0f)
        windDir.normalize()

        // A semicircle flow removes any part that runs against flowDirection: with flow (1,0) and
        // wind (-0.8,-0.6), the dot is -0.8, giving (0,-0.6) and then (0,-1).
        if (currentManifest.flowDirectionType == WaterManifest.FlowDirectionType.SEMICIRCLE) {
            val dot = currentManifest.flowDirection.dot(windDir)
            if (dot < 0) {
                windDir = windDir - currentManifest.flowDirection * dot
                windDir.normalize()
            }
        }
    }

    /**
     * windSpeedNorm is normalizeWindSpeed mapped into [0.03, 1] for non-negative kmh: 10 km/h
     * gives 0.5286*0.97+0.03 ≈ 0.543. sign keeps a negative speed reversing wave motion.
     */
    fun setWindSpeed(kmh: Float) {
        windSpeedNorm = normalizeWindSpeed(kmh) * 0.97f + 0.03f
        val sign = sign(kmh)

        when (state) {
            State.LIQUID -> {
                if (currentManifest.useRealReflection) {
                    // Real reflections fade in with wind: 1 km/h gives 0.4, and 2.5 km/h or more
                    // gives 1.
                    waterColor.w = min(kmh / 2.5f, 1f)
                }
                // Grows with the square of the speed: 10 km/h gives 0.6125*100/80 ≈ 0.766.
                val waveSpeedNorm = 0.6125f * kmh * kmh / 80f

                val lowWindFreqFader = Easing.easeOut(min(kmh / 8f, 1f)) * 0.5f + 0.5f

                if (currentManifest.type == WaterManifest.Type.OCEAN) {
                    waveFrequency.x = currentManifest.waveFrequency * 0.25f
                    waveFrequency.y = currentManifest.waveFrequency * 0.5f
                } else {
                    waveFrequency.x = currentManifest.waveFrequency * 0.5f
                    waveFrequency.y = currentManifest.waveFrequency * 0.5f
                }

                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y

                val av = (waveFrequency.x + waveFrequency.y) * 0.5f

                currentManifest.windSpeed = waveSpeedNorm * sign * manifest.windSpeed * av * 1.5f
                currentManifest.lfWindSpeed = waveSpeedNorm * sign * currentManifest.lfWaveFrequency * manifest.windSpeed * manifest.lfWindSpeed

                // Low-frequency height uses (norm - base)^exponent: with norm 0.543, an ocean
                // gives 0.393^0.6 ≈ 0.571 and other water gives 0.543^0.5 ≈ 0.737.
                val hwInf = (if (currentManifest.type == WaterManifest.Type.OCEAN) 0.6f else 0.5f)
                val hwBase = (if (currentManifest.type == WaterManifest.Type.OCEAN) 0.15f else 0.0f)
                val heIn = max(windSpeedNorm - hwBase, 0f).toDouble().pow(hwInf.toDouble())

                params3[2] = currentManifest.lfWaveHeight * heIn.toFloat() * (0.8f * lowWindFreqFader + 0.2f)
                params4[0] = currentManifest.lfWaveChoppy * sqrt(windSpeedNorm)
                params3[3] = currentManifest.lfWaveFrequency / (0.6f * lowWindFreqFader + 0.4f)

                val a = Easing.easeOut(sqrt(windSpeedNorm)) * 1.5f
                // Never below 0.75, so strong low-frequency waves cut the high-frequency height by
                // at most a quarter.
                val averageScale = max(1f - heIn.toFloat(), 0.75f)
                val ha = a * averageScale
                params2[2] = currentManifest.waveHeight * ha // height_hf
                params3[0] = currentManifest.lengthyReflections - windSpeedNorm * 0.15f
                currentManifest.waterSpeed = manifest.waterSpeed * (windSpeedNorm * 0.2f + 1f) // 1-1.2
                params3[1] = (currentManifest.smoothReflections) * (windSpeedNorm.pow(0.333f) * currentManifest.smoothReflectionsMax + 1f)
                params2[3] = min(currentManifest.opacity * (windSpeedNorm * 0.3f + 0.90f), 1f)  // opacity
                params2[1] = min(currentManifest.fresnelF0 + 0.1f * windSpeedNorm, 1f)

                nonMetal = getNonMetal()
                // Calm, clear liquid water lowers Fresnel and opacity through nonMetal, but never
                // below 20 percent of their values.
                params2[1] *= max(nonMetal, 0.2f)
                params2[3] *= max(nonMetal, 0.2f)

                // Foam values are interpolated by wind between the paired constants, so stronger
                // wind lowers the threshold and raises ambient and global foam.
                if (isFoamVisible()) {
                    params5[0] = Easing.mix(0.95f,0.2f,windSpeedNorm.pow(0.5f)) // foam_threshold
                    params5[1] = Easing.mix(0.1f,0.05f,windSpeedNorm) // foam_amount
                    params5[2] = Easing.mix(0.3f,0.99f,windSpeedNorm) // foam_ambient
                    params5[3] = windSpeedNorm.pow(1.2f) * 0.75f // foam_global_amount
                }
            }

            State.ICE -> {
                // Ice takes its wave parameters straight from the manifest; only the scroll speed
                // depends on wind, and 10 km/h gives 0.6125*100*0.03/5 ≈ 0.37 before scaling.
                val normWindSpeed = 0.6125f * kmh * kmh * 0.03f / 5f
                currentManifest.windSpeed = normWindSpeed * sign * manifest.windSpeed
                waveFrequency.x = currentManifest.waveFrequency
                waveFrequency.y = currentManifest.waveFrequency
                params4[2] = waveFrequency.x
                params4[3] = waveFrequency.y
                params2[2] = currentManifest.waveHeight
                params3[0] = currentManifest.lengthyReflections
                params2[1] = currentManifest.fresnelF0 // fresnel
                params2[3] = currentManifest.opacity
                params3[1] = currentManifest.smoothReflections
            }

            else -> {}
        }

        // Written for every state, including UNKNOWN.
        params[2] = windSpeedNorm
    }

    /**
     * Read fresh on each access; throws if the landscape manifest has no water section.
     */
    val manifest: WaterManifest
        get() = checkNotNull(landscapeView.info.manifest.water)

    val landscapeContext: LandscapeViewModel
        get() = skyModel.landscapeContext

    private var windSpeedNorm = 0f
    private var fogParams = Vector4(1f, 1f, 1f, 0f)
    /**
     * Swapped by onStageResize when the stage orientation changes.
     */
    var resolution = Vector4(0f, 0f, 1f, 1f)
    private var skyClearness: Float = 1.0f


    /**
     * UNKNOWN only until the first chooseState, so the first call always rebuilds currentManifest.
     */
    private enum class State {
        UNKNOWN,
        LIQUID,
        ICE
    }

    companion object {
        /**
         * The divisor is 8^1.5*0.836 ≈ 18.92, so 10 km/h gives about 0.529 and 18.92 km/h or more
         * gives 1.
         */
        fun normalizeWindSpeed(kmh: Float): Float {
            return min(kmh / (8f.pow(1.5f) * 0.836f), 1f)
        }
    }
}

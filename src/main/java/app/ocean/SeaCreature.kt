/*
 * Defines a landscape actor, built from a named symbol, that drifts across the ocean view at a
 * depth chosen at construction and bobs and rocks with the wind. Once startMotion is called, the
 * creature plays one of several sinking or tumbling motions before it finishes. The constructor
 * picks worldZ, a random direction and a scale. doStageAdded then hooks light updates and adds a
 * reflection item, and startSplash runs a SplashScript2 whose tick moves the actor, feeds the
 * water ripples and positions an optional SplashEffect2. startMotion sets the trigger state that
 * the script's tick reads, and doStageRemoved undoes the stage hooks and cancels the script.
 */
package app.ocean

import kotlin.math.*
import app.landscape.ContextDelta
import math.Easing
import math.MathUtils
import rs.lib.gl.actor.ActorMoveScript
import rs.lib.gl.actor.ActorScript
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import platform.Clock
import util.FloatRange
import yo.lib.gl.effects.water.real.InteractiveRipple
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import kotlin.random.Random

/**
 * The super constructor call fails through checkNotNull when the sprite tree has no symbol with
 * the given name.
 */
abstract class SeaCreature(oceanLife: OceanLandscape2, symbolName: String, val info: Holder.Info):LandscapeActor(oceanLife.view,
    checkNotNull(oceanLife.spriteTree.createSymbol(symbolName))){
    val oceanLife: OceanLandscape2
    /**
     * Child named "light" of the content, or null when there is none; updateLight shows it only at
     * night.
     */
    private var light: DisplayObject? = null
    var touchEnabled = false
    /**
     * Stays -1 until startMotion; after that it is ±1 from the side of the actor's origin the
     * touch fell on, and it signs the rotation in motion types 3 and 4.
     */
    var spin: Int = -1
        private set
    /**
     * Chooses the branch in animateMotion; 1, the default, and any value outside 2..5 make the
     * script finish on the first tick after triggering.
     */
    var motionType = 1
    protected var soundName = "yolib/police_radio";
    var isSoundEnabled = true
    /**
     * Cached so that setScale can skip recomputing the hit area and clip rect when the value is
     * unchanged.
     */
    private var currentScale = 1f
    /**
     * Child named "body", or the whole content when there is none; updateLight applies the context
     * colour transform to it.
     */
    private val body: DisplayObject
    private var script: ActorScript? = null
    /**
     * Set when startMotion first succeeds; animateMotion measures motion time from this value, not
     * from the script's own start.
     */
    var startTime: Long = 0
        private set
    /**
     * Never cleared in this class, so startMotion does its work at most once per instance.
     */
    var isTriggered: Boolean = false
        private set
    /**
     * Bob height as a factor of the unscaled height; it and rotationAmplitude start at 0, so
     * bobbing and rocking are off until they are set.
     */
    var amplitude = 0f
    /**
     * Signed starting velocity set by initDirection; motion types 2 to 5 scale vx down from it.
     */
    var speed = 0f
    /**
     * Bob rate per millisecond of script time; init sets it to 0.005.
     */
    var frequency = 0f
    var rotationAmplitude = 0f
    private val landscapeReflection: LandscapeReflection
        get() {
            return (oceanLife.landscape as OceanLandscape).reflection
        }
    lateinit var reflection: LandscapeReflection.Item
    protected var splashEffect: SplashEffect2? = null;

    /**
     * Divides the world width visible across the view at worldZ by |maxLimit|·1.5000001, which is
     * the magnitude of the starting speed. The result is about the number of seconds needed to
     * cross the view; for example, 30 world units and maxLimit 10 give 2.
     */
    val pixelsPerUnit: Float
        get() {
            val projector = oceanLife.view.projector
            val worldLeft = projector.screenToWorldX(0f, worldZ)
            val worldRight = projector.screenToWorldX(oceanLife.view.width, worldZ)
            return (worldRight - worldLeft) / (abs(info.maxLimit) * 1.5000001f)
        }
    /**
     * For direction 2 it returns screenX / width, otherwise 1 minus that; with screenX 300 of
     * width 1200 this gives 0.25 or 0.75.
     */
    val screenFraction: Float
        get() {
            val fraction = screenX.toFloat() / landscapeView.width
            return if (direction != 2) {
                1 - fraction
            } else fraction
        }
    final override fun getScale(): Float {
        return currentScale
    }
    /**
     * The width and height are read after autoSizeAndHitArea, so the clip follows the new size.
     * The clip is a square of side c = max(2w, 2h) spanning x from -c/2 to c/2 and y from -c to 0;
     * for example, w=40 and h=20 give x from -40 to 40 and y from -80 to 0.
     */
    final override fun setScale(scale: Float) {
        if (currentScale == scale) return
        currentScale = scale
        super.setScale(scale)
        autoSizeAndHitArea()
        val clipSize = max(width * 2, height * 2)
        setClipRect(Rectangle(-clipSize / 2, -clipSize, clipSize, clipSize))
    }
    /**
     * Runs on stage add and on any context change that touches light or all.
     */
    protected open fun updateLight() {
        light?.visible = context.dayTime.isNight()
        val ct = body.requestColorTransform()

        context.applyColorTransform(ct, worldZ)
        body.applyColorTransform()
    }
    /**
     * Sets the starting horizontal position. The offscreen modes then shift worldX by half the
     * width, lowering it for direction 2 and raising it otherwise.
     */
    open fun placeForMode(mode: Holder.Mode) {
        when (mode) {
            Holder.Mode.SCREEN -> {
                val point = Point(context.renderer.width * Random.nextFloat(), 0f)
                screenX = oceanLife.container.globalToLocal(point, point).x
            }
            Holder.Mode.LANDSCAPE -> screenX = MathUtils.randomFloat(0f, landscapeView.width.toFloat())
            // The renderer edge is converted to container-local coordinates.
            Holder.Mode.OFFSCREEN_INSTANT ->
                if (direction == 2) {
                    val point = Point(0f, 0f)
                    screenX = oceanLife.container.globalToLocal(point, point).x
                    worldX -= width / 2f
                } else {
                    val point = Point(context.renderer.width, 0f)
                    screenX = oceanLife.container.globalToLocal(point, point).x
                    worldX += width / 2f
                }
            Holder.Mode.OFFSCREEN_LANDSCAPE -> {
                if (direction == 2) {
                    screenX = 0f
                    worldX -= width / 2f
                } else {
                    screenX = landscapeView.width.toFloat()
                    worldX += width / 2f
                }
            }
            // Starts halfway between the renderer edge and the landscape edge; for example, a
            // local renderer right edge of 1400 with a landscape width of 1000 gives 1200.
            Holder.Mode.OFFSCREEN_DELAYED ->
                if (direction == 2) {
                    val point = Point(0f, 0f)
                    screenX = oceanLife.container.globalToLocal(point, point).x * 0.5f
                    worldX -= width / 2f
                } else {
                    val point = Point(context.renderer.width, 0f)
                    screenX = Easing.lerp(oceanLife.container.globalToLocal(point, point).x, landscapeView.width.toFloat(), 0.5f)
                    worldX += width / 2f
                }
        }
    }
    /**
     * Passes itself to oceanLife.respawnSpeedboats after stamping startTime.
     */
    fun startMotion(spin: Int) {
        if (isTriggered) return;
        this.isTriggered = true
        this.spin = spin;

        startTime = Clock.now()
        oceanLife.respawnSpeedboats(this)
    }
    /**
     * For example, maxLimit 4 gives a speed magnitude of about 6, signed by getDirectionSign.
     */
    fun initDirection(left: Boolean) {
        direction = if (left) 2 else 1
        speed = info.maxLimit * 1.5000001f * getDirectionSign()
        vx = speed
    }

    open class SplashScript2(vessel: SeaCreature): ActorMoveScript(vessel) {
        private val creature: SeaCreature
        protected var startTime: Long = 0
            private set
        protected var startY = 0f
            private set
        private var wakepointId = -1
        private val ripple : InteractiveRipple
        override fun doFinish() {
            super.doFinish()
            if(creature.touchEnabled) ripple.unregisterWakepoint(wakepointId)
        }
        /**
         * Uses the unscaled height: a height of 60 at scale 2 with baseOffset 0.2 puts startY 6
         * above content.y.
         */
        override fun doStart() {
            super.doStart()
            startY = actor.content.y - creature.info.baseOffset * (actor.height / actor.scale)
            startTime = Clock.now()
            if (creature.touchEnabled) wakepointId = ripple.registerWakepoint()
        }
        /**
         * maxPixelDelta is the unscaled height. The ripple is given the creature's position
         * normalized to the 0..1 range of the water view, and the splash gets seconds since the
         * script started.
         */
        override fun doTick(timeMillis: Long) {
            val now = Clock.now()
            val maxPixelDelta = creature.height / creature.scale
            moveHorizontally(timeMillis, now, maxPixelDelta)
            if(creature.isTriggered) animateMotion(now, maxPixelDelta);
            if(creature.touchEnabled) {
                val normalized = Point(creature.screenX, creature.screenY)
                normalized.x /= creature.oceanLife.water.landscapeView.width.toFloat()
                normalized.y /= creature.oceanLife.water.landscapeView.height.toFloat()
                ripple.onTouch(creature.oceanLife.water, normalized, wakepointId)
            }
            creature.splashEffect?.time = 0.001f*(now - startTime).toFloat()

            creature.splashEffect?.offset = Point(
                creature.screenX - creature.width * creature.zScale * creature.getDirectionSign() * 0.375f,
                creature.screenY
            )
        }
        /**
         * Advances worldX by vx per second, since timeMillis is elapsed milliseconds. Going past
         * leftBound or rightBound clamps the position and finishes the script. Wind that is
         * infinite or NaN counts as 0.
         */
        protected fun moveHorizontally(timeMillis: Long, now: Long, maxPixelDelta: Float) {
            val weather = creature.context.weatherController.weather
            val wind = weather.wind.speed
            val windSpeed = ((if(wind.isInfinite() || wind.isNaN()) {
                0f
            } else WaterLayer.normalizeWindSpeed(weather.wind.speed)))
            val diff = (now - startTime).toFloat()
            creature.worldX += timeMillis * creature.vx / 1000

            if(creature.worldX > rightBound || creature.worldX < leftBound ) {
                creature.worldX = Easing.clamp(creature.worldX, leftBound, rightBound)
                finish()
                return
            }


            // windPower has a floor of 0.1, so bobbing continues in calm weather: normalized wind
            // 0.6 gives 0.3, and 0.1 gives 0.1.
            val windPower = max(0.1f, windSpeed * 0.5f)
            val z = creature.frequency * diff
            val delta = creature.frequency * diff + 1.2566371f
            val bobPath = sin(z + 0.2f * cos(z))
            // y and rotation are set absolutely here on each tick, so the += offsets added later
            // in animateMotion do not build up from tick to tick.
            actor.content.y = startY - maxPixelDelta * windPower * creature.amplitude * bobPath;
            actor.content.rotation = -PI.toFloat() * 0.1f * windPower * creature.rotationAmplitude * sin(delta + 0.2f * cos(delta));
        }
        /**
         * Each branch scales time so that it reaches 1 at the end of the motion, adds a drop and a
         * rotation, lowers vx toward 0 as (1 - time), and finishes once time passes 1.
         */
        open fun animateMotion(now: Long, maxPixelDelta: Float) {
            val motionTime = (now - creature.startTime) * 0.001f
            val time: Float
            val wave: Float
            var quad : Double
            when (creature.motionType) {
                // Lasts 4 seconds; at the end the drop is 1.8 scaled heights and the rotation is
                // π.
                2 -> {
                    time = motionTime / 4f
                    actor.content.y += actor.height * (0.3f * time + 1.5f * time.pow(4f))
                    actor.content.rotation += PI.toFloat() * 1/1f * time.pow(3f)
                    creature.vx = creature.speed * (1f - time);
                    if (time > 1) finish()
                }
                // Lasts 6·clamp(size/14, 1, 2) seconds, so size 21 gives 9 seconds; vx keeps
                // |speed| and takes the current direction sign.
                3 -> {
                    time = motionTime / (Easing.clamp(creature.info.size / 14f,1f,2f) * 6f)
                    actor.content.y += time.pow(3f) * 1f * actor.height
                    actor.content.rotation += PI.toFloat() * 1.5f * time.pow(2f) * creature.spin * actor.getDirectionSign()
                    creature.vx = abs(creature.speed) * (1f - time) * creature.getDirectionSign()
                    if (time > 1) finish()
                }
                // Lasts 12 seconds; at the end the drop is 2.1 times maxPixelDelta.
                4 ->{
                    time = motionTime / 12
                    wave = (time.pow(3f) * 1.8f + 0.3f * time) * maxPixelDelta
                    actor.content.y += wave
                    actor.content.rotation += PI.toFloat() * 1/1f * time.pow(3f) * creature.spin * actor.getDirectionSign()
                    creature.vx = creature.speed * (1f - time)
                    if (time > 1) finish()
                }
                // Lasts 1.5 seconds and uses sqrt(time), so the lift and swing are fast at first;
                // at time 1 the lift is 1.8 times maxPixelDelta.
                5 ->{
                    time = motionTime / 1.5f
                    wave = sqrt(time)
                    val phase = wave * 15.707963267948966 / 2
                    quad = cos(phase) * 15.707963267948966 * wave / 4 + sin(phase)
                    val lift = sin(PI.toFloat() * wave * 2.5f) * time * 1.8f
                    actor.content.y += lift * maxPixelDelta
                    actor.content.rotation += quad.toFloat() * 0.5f * wave
                    creature.vx = creature.speed * (1f - time);
                    if (time > 1) finish()
                }
                else -> finish()
            }
        }
        init{
            this.creature = vessel
            wakepointId = -1
            ripple = creature.oceanLife.water.interactiveTouch
        }
    }
    /**
     * Override point for subclasses that supply a SplashScript2 subclass, for example one with a
     * different animateMotion.
     */
    open fun createScript() : SplashScript2{
        return  SplashScript2(this);
    }

    /**
     * exited() runs only when the script ends without being cancelled, so removal from the stage,
     * which cancels it, does not call exited.
     */
    fun startSplash() {
        val moveScript = createScript()
        moveScript.minX = 0f;
        moveScript.maxX = landscapeView.width.toFloat()
        moveScript.onFinishCallbackFun = {
            if (!moveScript.isCancelled) {
                exited()
            }
        };
        runScript(moveScript);
        script = moveScript
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        checkNotNull(event)
        val contextDelta = event.delta as ContextDelta
        if (contextDelta.all || contextDelta.light) {
            this.updateLight()
        }
        this.onContextChanged(event)
    }
    protected open fun onContextChanged(event: DeltaEvent) {}
    /**
     * The event is always consumed. Both actions are handled only while isSoundEnabled is true.
     * Action 0 pans the sound by screenX/width·2-1, so 250 of 1000 gives -0.5. Action 1 sets spin
     * to -1 when the touch is left of the actor's global origin, otherwise 1.
     */
    override fun doMotion(event: InteractionEvent) {
        super.doMotion(event)
        event.consumed = true
        if (isSoundEnabled) {
            when (event.action) {
                0 -> {
                    checkNotNull(landscapeView.context.soundPlayer).play(soundName, 0.2f, (screenX / landscapeView.width * 2 - 1))
                }
                1 -> {
                    val localPoint = Point()
                    localToGlobal(localPoint, localPoint)
                    startMotion(if (event.x < localPoint.x) -1 else 1)
                }
            }
        }
    }
    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        context.onChange.add(this::onLandscapeContextChange)
        reflection = LandscapeReflection.Item(this)
        reflection.alpha = 0.4f
        landscapeReflection.add(reflection)
    }

    /**
     * Reverses doStageAdded and cancels the script before the super call.
     */
    override fun doStageRemoved() {
        landscapeReflection.remove(reflection)
        context.onChange.remove(this::onLandscapeContextChange)
        script?.cancel()
        super.doStageRemoved()
    }

    companion object Holder{
        /**
         * Uses a representative depth z whose power (exponent+1) is the mean of the range ends'
         * powers. zRange 1..3 with exponent 1 gives z = √5 ≈ 2.24, and the result is then computed
         * as pixelsPerUnit does.
         */
        fun computePixelsPerUnit(view: LandscapeView, info: Info): Float {
            val exp = info.exponent + 1
            val y1 = (info.zRange.end.toDouble().pow(exp.toDouble())).toFloat()
            val y0 =  (info.zRange.start.toDouble().pow(exp.toDouble())).toFloat()
            val halfWaySum = 0.5f * (y0+y1)
            val z = halfWaySum.pow((1f / exp))
            val worldLeft = view.projector.screenToWorldX(0f, z)
            val worldRight = view.projector.screenToWorldX(view.width, z)
            return (worldRight - worldLeft) / (abs(info.maxLimit) * 1.5000001f)
        }

        enum class Mode {
            SCREEN, LANDSCAPE, OFFSCREEN_INSTANT, OFFSCREEN_LANDSCAPE, OFFSCREEN_DELAYED
        }

        open class Info(
            val minLimit:Float,
            maxLimit:Float,
            var zRange:FloatRange,
            val exponent:Float,
            val size:Int,
            val stepCount:Int,
            val baseOffset:Float
        ) {
            var maxLimit: Float = maxLimit
        }
    }

    /**
     * currentScale is set to 1 before scale is assigned, so the setScale override runs. Scale is
     * 20 / symbol width · size · 1.5000001, so a symbol 40 wide with size 4 gives about 3.
     */
    init{
        this.oceanLife=oceanLife
        this.light = (content as Container).getChildByNameOrNull("light")
        this.frequency = 0.005f
        this.touchEnabled = true
        this.spin = - 1
        this.motionType = 1
        this.soundName = "yolib/police_radio"
        this.isSoundEnabled = true
        this.currentScale = 1f
        this.body = (content as Container).getChildByNameOrNull("body") ?: content
        setInteractive(true)
        isZOrderUpdateEnabled = true
        worldY = 0f
        worldZ = MathUtils.randomWithExponent(info.zRange, info.exponent)
        initDirection(Random.nextBoolean())
        var symbolSize = Point()
        DisplayUtil.measureSize(content, symbolSize)
        scale = 20f /symbolSize.x * info.size * 1.5000001f
    }
}

/*
 * Drives a leaping sea animal. The actor gets a random depth, facing and jump height, is clipped
 * so only content above y = 0 shows, and is lit from the landscape context. doStageAdded must run
 * before startSplash, because it creates the reflection and the three splash emitters that
 * SplashAction uses through lateinit fields. Each tick, SplashAction moves the content along a
 * parabola, drags a ripple wakepoint behind it and times the splashes and sound by progress v. It
 * finishes the actor once v passes 2.5.
 */
package app.ocean

import app.landscape.ContextDelta
import app.landscape.LandscapeViewModel
import math.Easing
import app.math.pickInRange
import platform.Clock
import util.FloatRange
import kotlin.random.Random
import kotlin.math.abs
import kotlin.math.atan
import rs.lib.gl.actor.ActorScript
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection

open class SplashAnimal(val oceanLife: OceanLandscape2, name: String, val info: Companion.AnimalInfo) :
	LandscapeActor(oceanLife.view, checkNotNull(oceanLife.spriteTree.createSymbol(name))) {
	protected var rotationOffset = 0f
		private set
	protected var jumpHeight = 1f
		private set

	companion object {
		data class AnimalInfo(
			val delay: Float,
			val zRange: FloatRange,
			val length: Int,
			val duration: Float,
			val angularDamping: Float,
			val jumpWidth: Float,
			val jumpHeightRange: FloatRange,
			val yBias: Float,
			val splashDistance: Float
		)
	}

	lateinit var reflection: LandscapeReflection.Item
	private lateinit var splash0: SplashEffect
	private lateinit var splash1: SplashEffect
	private lateinit var splash2: SplashEffect

	init {
		isInteractive = true
		setZOrderUpdateEnabled(true)

		worldY = 0f
		// Direction 1 or 2, with even odds.
		direction = if (Random.nextFloat() < 0.5f) 1 else 2

		worldZ = pickInRange(info.zRange)
		jumpHeight = pickInRange(info.jumpHeightRange)

		autoSizeAndHitArea()

		val clipFactor = 8f
		// The rectangle spans eight widths either side and eight heights above y = 0. Content
		// below the origin is hidden, so doStart's starting y of 2 × height is out of view.
		val clipRect = Rectangle(-width * clipFactor, -height * clipFactor, width * 2 * clipFactor, height * clipFactor)
		setClipRect(clipRect)

		val bounds = Point()
		DisplayUtil.measureSize(content, bounds)

		// scale the symbol so that a measured width of 10 matches info.length
		scale = (10f / bounds.x) * info.length * 1.5000001f
	}

	private fun findReflection() = (oceanLife.landscape as OceanLandscape).reflection

	private fun onLandscapeContextChange(event: DeltaEvent?) {
		val contextDelta = checkNotNull(event).data as ContextDelta
		if (contextDelta.all || contextDelta.light) {
			updateLight()
		}
	}

	private fun updateLight() {
		val colorTransform = content.requestColorTransform()
		LandscapeViewModel.updateColorTransform(context, colorTransform, worldZ)
		content.applyColorTransform()
	}

	override fun doStageAdded() {
		super.doStageAdded()

		updateLight()
		// This listener is paired with the removal in doStageRemoved, so lighting follows context
		// changes only while the actor is on stage.
		context.onChange.add(::onLandscapeContextChange)

		reflection = LandscapeReflection.Item(this)
		reflection.setAlpha(0.4f)
		findReflection().add(reflection)

		splash0 = SplashEffect(this)
		splash1 = SplashEffect(this)
		splash2 = SplashEffect(this)

		container.addChild(splash0)
		container.addChild(splash1)
		container.addChild(splash2)

		// splash0 starts right away. splash1 and splash2 are started by SplashAction at v > 0.65
		// and v > 0.95.
		splash0.scaleSize(0.7f)
		splash1.scaleSize(1f)
		splash2.scaleSize(0.7f)
		splash2.particleSystem.setSpeedScale(1.1f)
		splash2.scaleSpeed(1.9f)

		splash0.particleSystem.setEmissionAngle(directionSign * -45f, 180f)
		splash2.particleSystem.setEmissionAngle(0f, 80f)

		splash0.particleSystem.setGravityScale(0.5f)
		splash2.particleSystem.setGravityScale(0.5f)

		splash0.start()
	}

	override fun doStageRemoved() {
		context.onChange.remove(::onLandscapeContextChange)
		super.doStageRemoved()
		findReflection().remove(reflection)
	}

	open fun alignToContainer() {
		// Picks a random global x across the view width and converts it into oceanLife.container
		// coordinates.
		val point = Point(context.view.getWidth() * Random.nextFloat(), 0f)
		val local = oceanLife.container.globalToLocal(point, point)
		screenX = local.x
	}

	override fun doTap(e: InteractionEvent) {
		// do nothing
	}

	/**
	 * Animates one jump. The wakepoint is registered in doStart and released in doFinish.
	 */
	class SplashAction(private val animal: SplashAnimal) : ActorScript(animal) {

		private var startTime = 0L
		private var startRotation = 0f
		private var soundPlayed = false
		private var wakepointId = -1

		private val waterLayer = animal.oceanLife.water
		private val ripple = waterLayer.interactiveTouch
		private var rippleScale = 1f
		private var primarySound = "splash2.ogg"
		private var secondarySound = "splash1.ogg"


		override fun doFinish() {
			super.doFinish()
			ripple.unregisterWakepoint(wakepointId);
		}

		override fun doStart() {
			actor.content.setRotation(startRotation)
			actor.content.setY(actor.height * 2f)
			startTime = Clock.now()

			wakepointId = ripple.registerWakepoint()

			// rippleScale divides progress: v = t / (duration × rippleScale × 0.25). With duration
			// 2 and rippleScale 2, v reaches 1 after 1 s.
			rippleScale = Easing.easeOut(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.jumpHeight) * 2
		}

		override fun doTick(dt: Long) {
			val sinceMovementStartedS = (Clock.now() - startTime) * 0.001f

			animal.splash0.setTime(sinceMovementStartedS)
			animal.splash1.setTime(sinceMovementStartedS)
			animal.splash2.setTime(sinceMovementStartedS)

			// normalized jump progress
			val v = sinceMovementStartedS / (animal.info.duration * rippleScale * 0.25f);

			// slope of the jump arc
			val a = 1f / (animal.info.jumpWidth * animal.info.jumpWidth);
			// Slope of the arc used for tilt. It is 0 at v = 0.5, so the body is level at the
			// apex, and its sign flips across it.
			val dy = 2 * a * (2 * v - 1) * animal.jumpHeight

			// position and rotation along the arc
			actor.content.setY(((2 * v - 1) * (2 * v - 1) - 1) * actor.height * animal.jumpHeight)
			// The previous line gives y = 0 at v = 0 and v = 1, and −height × jumpHeight at v =
			// 0.5. yBias then shifts the whole arc.
			actor.content.setY(actor.content.getY() + actor.height * animal.info.yBias)
			// x grows linearly, reaching width × jumpWidth at v = 1.
			actor.content.setX(actor.width * v * animal.info.jumpWidth)
			actor.content.setRotation(atan(dy * animal.info.angularDamping) + animal.rotationOffset)

			animal.splash0.emitterOffset = Point(animal.screenX, animal.screenY)
			// splash1 and splash2 sit ahead of the actor by width × zScale × splashDistance in the
			// facing direction.
			animal.splash1.emitterOffset = (
				Point(
					animal.screenX + animal.width.toFloat() * animal.zScale * animal.info.splashDistance * animal.directionSign,
					animal.screenY
				)
			)
			animal.splash2.emitterOffset = animal.splash1.emitterOffset

			// worldX is shifted by the content offset only so the ripple touch point follows the
			// visible body. It is restored below so the actor does not drift each tick.
			val worldX = actor.worldX
			actor.worldX = actor.worldX + actor.content.x * actor.directionSign
			val touchPoint = Point(actor.screenX, actor.screenY)
			// The touch point is normalized to 0–1 of the landscape view size.
			touchPoint.x /= waterLayer.landscapeView.width.toFloat()
			touchPoint.y /= waterLayer.landscapeView.height.toFloat()
			ripple.onTouch(waterLayer, touchPoint, wakepointId)
			actor.worldX = worldX;

			// soundPlayed makes this run once: splash1 starts and one sound plays.
			if (!soundPlayed && v > 0.65f) {
				animal.splash1.start()
				soundPlayed = true
				val soundPlayer = checkNotNull(animal.landscapeView.context.getSoundManager())
				// The 0.25 × 4 factor nets 1, so volume is just fadeCurve of 1 − worldZ/500.
				val volume = Easing.fadeCurve(1 - animal.worldZ / 500) * 0.25f * 4
				// For example, an actor at the view's horizontal center gives a pan of 0.
				val screenPosition =
					animal.screenX / animal.landscapeView.width.toFloat() * 2 - 1 // 0-1 to -1-1
				soundPlayer.playSound(
					if (animal.info.length > 10)
						secondarySound
					else
						primarySound,
					volume,
					screenPosition
				)
			}

			// The isActive check keeps splash2 from restarting on later ticks.
			if (!animal.splash2.isActive && v > 0.95f) {
				animal.splash2.start()
			}

			// Past v = 2.5 the script finishes, which releases the wakepoint, and the actor exits.
			if (v > 2.5f) {
				finish()
				actor.exited()
			}
		}
	}

	fun startSplash() {
		runScript(SplashAction(this));
	}
}

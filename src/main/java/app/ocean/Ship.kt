/*
 * Models a ship in two halves (front and back) that sails until its bow reaches an assigned
 * iceberg. At that point both bounce back, a crash sound starts, and the hull lifts, tilts, breaks
 * and sinks. The body and light sprites of both halves are resolved once at construction and
 * shared by updateLight and the Ramming script, with index 0 for the front and 1 for the back.
 * Ramming saves the back half's start positions and prepares the sound in doStart, then disposes
 * the player in doFinish, so doStart must run before any tick. Once vessel.isTriggered is set,
 * animateMotion drives everything from a normalised time t and finishes the script when t exceeds
 * 1.
 */
package app.ocean

import geom.Vector2
import math.Easing
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import rs.lib.sound.SoundPlayer
import platform.Clock
import kotlin.math.cos
import kotlin.math.sin

class Ship(oceanLife: OceanLandscape2, symbolName: String, info: SeaCreature.Holder.Info): SmallFish(oceanLife, symbolName, info) {
    /**
     * Must be assigned before the first doTick, which reads its worldX; an unset lateinit throws
     * there.
     */
    lateinit var iceberg: SeaCreature
    private val bodies: Array<Sprite>
    private var lights: Array<Sprite>

    init {
        var parts = content as Container
        // Construction fails through checkNotNull if the symbol lacks any of these named children.
        val front = checkNotNull(parts.getChildByNameOrNull("front")) as Container
        val back = checkNotNull(parts.getChildByNameOrNull("back")) as Container
        bodies = arrayOf(
            checkNotNull(front.getChildByNameOrNull("body")) as Sprite,
            checkNotNull(back.getChildByNameOrNull("body")) as Sprite
        )
        lights = arrayOf(
            checkNotNull(front.getChildByNameOrNull("light")) as Sprite,
            checkNotNull(back.getChildByNameOrNull("light")) as Sprite
        )
        width *= 1.9f
    }


    override fun updateLight() {
        for (i in 0..1) {
            context.updateColorTransform(bodies[i].requestColorTransform(), worldZ)
            bodies[i].applyColorTransform()
            // Lights are refreshed on each light update and shown only while the daylight reports
            // dark.
            lights[i].setVisible(context.daylight.isDark())
        }
    }

    override fun createScript(): SeaCreature.SplashScript2 {
        return Ramming(this)
    }

    class Ramming(private val vessel: Ship): SeaCreature.SplashScript2(vessel) {
        private lateinit var player: SoundPlayer
        private lateinit var backInitPos: Vector2
        private lateinit var backLightsInitPos: Vector2


        override fun doFinish() {
            super.doFinish()
            player.dispose()
        }

        override fun doStart() {
            super.doStart()
            // The back half's animation is computed from these snapshots on every frame, so
            // offsets are absolute and never accumulate.
            backInitPos = Vector2(vessel.bodies[1].x, vessel.bodies[1].y)
            backLightsInitPos = Vector2(vessel.lights[1].x, vessel.lights[1].y)
            val landscape = vessel.oceanLife.getLandscape() as OceanLandscape
            // Ships deeper than worldZ 760 play quieter: after the *4 below, the volume is 0.4
            // instead of 1.0.
            val volume = if (vessel.worldZ > 760f) 0.1f else 0.25f
            val soundManager = checkNotNull(checkNotNull(vessel.landscapeView.context).soundManager)
            player = SoundPlayer(soundManager, landscape.soundFile?.path ?: "no_file")
            player.setStopOnCompletion(false)
            player.setVolume(volume * 4)
            player.prepare()
        }

        override fun doTick(delta: Long) {
            val now = Clock.now()
            val height = actor.height / actor.scale
            moveHorizontally(delta, now, height)
            if (vessel.isTriggered) {
                animateMotion(now, height)
            } else if ((vessel.iceberg.worldX - actor.worldX) * actor.directionSign < actor.width * 0.54f) {
                // The bow has reached the iceberg: both bounce back and the crash sound starts
                vessel.startMotion(1)
                vessel.iceberg.startMotion(1)
                // The iceberg reverses and keeps 30% of its motion, e.g. a vx of 10 becomes -3.
                vessel.iceberg.vx = vessel.iceberg.vx * -0.3f
                vessel.iceberg.speed = vessel.iceberg.speed * -0.3f
                player.setPlaying(true)
            }
        }

        override fun animateMotion(
            now: Long,
            maxPixelDelta: Float,
        ) {
            // While the crash sound plays, time follows its playback position so the motion stays
            // in step with the audio. Otherwise wall-clock milliseconds are converted to seconds.
            // For example, a position of 10 gives 10.2, so t is 0.51.
            val elapsedSec = if (player.isPlaying()) player.getPosition() * 1.01f + 0.1f else (now - vessel.startTime) * 0.001f
            val scale = 0.5f * maxPixelDelta
            // The animation spans 20 units of elapsedSec; once t passes 1 the script finishes,
            // so with wall time a run lasts about 20 seconds.
            val t = elapsedSec / 20f
            if (t > 1) {
                finish()
                return
            }
            // Hit animation
            val liftT = Easing.smoothStep(0.1139f, 0.62862f, t)
            val liftCurve = Easing.cubicBezier(Vector2(0.26f, 0.01f), Vector2(0.49f, 0.28f), liftT)
            val lift = 0.33f * liftCurve
            // The constant 0.017453292 converts degrees to radians. The tilt is up to 7 degrees
            // scaled by the lift curve, plus a ramp to 60 degrees between t≈0.50 and t≈0.94.
            val tilt = liftCurve * 7f * 0.017453292f + Easing.smoothStep(0.502896f, 0.937054f, t) * 60f * 0.017453292f
            val breakT = Easing.smoothStep(0.67467886f, 0.8902013f, t)
            val breakCurve = Easing.cubicBezier(Vector2(0.82f, -0.05f), Vector2(0.6f, 1.45f), breakT)
            // The back half sits inside content, which carries lift and tilt. Negating them,
            // scaled by breakCurve, counteracts the whole-ship motion for the back half, so it
            // separates from the front.
            val backLift = -lift * breakCurve
            val backTilt = -tilt * breakCurve
            val fade = Easing.smoothStep(0.6840494f, 0.84334856f, t)
            // The lights flicker and then go out as the ship breaks apart
            val lightsVisible = sin(337f * t) * cos(310f * t) * sin(270f * t) + (fade * 2f - 1f) < 0f &&
                vessel.context.daylight.isDark()
            // With fade at 0 the offset is -1, so the lights stay on unless the sine product
            // reaches 1. With fade at 1 the offset is +1 and no product can bring the sum below
            // zero, so the lights are off.
            vessel.lights[0].setVisible(lightsVisible)
            vessel.lights[1].setVisible(lightsVisible)
            val sinkT = Easing.linearStep(t, 0.84334856f, 1f)
            val sinkT2 = sinkT * sinkT
            val sinkAngle = sinkT2 * 45f * 0.017453292f
            val backRotation = backTilt + sinkAngle
            // The edges are given high to low here.
            vessel.vx = vessel.speed * Easing.smoothStep(0.11498297f, 0f, t)

            // At t=1, sinkT is 1, so the drop is (1+0.2)*2*scale = 2.4*scale before rotation.
            val delta = Vector2(0f, backLift * scale)
                .add(Vector2(0f, (sinkT2 * sinkT + sinkT * 0.2f) * 2f * scale).rotate(-sinkAngle * 57.295776f))
            val targetBodyPos = backInitPos.add(delta)
            // rotate() takes degrees, display rotation is in radians
            val backRotationDegrees = 57.295776f * backRotation
            val rotatedBodyPos = targetBodyPos.rotate(backRotationDegrees)
            vessel.bodies[1].x = rotatedBodyPos.x
            vessel.bodies[1].y = rotatedBodyPos.y
            vessel.bodies[1].rotation = backRotation
            val targetLightPos = backLightsInitPos.add(delta).rotate(backRotationDegrees)
            vessel.lights[1].x = targetLightPos.x
            vessel.lights[1].y = targetLightPos.y
            vessel.lights[1].rotation = backRotation

            // startY is the baseline, so the lift is re-applied from it on each frame rather than
            // added up.
            vessel.content.y = startY + lift * scale
            vessel.content.rotation = tilt
        }
    }

}

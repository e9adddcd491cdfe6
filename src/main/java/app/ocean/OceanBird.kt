/*
 * Makes a sea creature whose heading and horizontal speed follow the landscape wind. The facing
 * rule runs when the creature joins the stage and on every context change. Placement into
 * offscreen modes uses the same wind sign to pick the screen edge the creature enters from.
 * Without noticeable wind, both keep the inherited behavior, and the bobbing values are fixed once
 * in the constructor from the size.
 */
package app.ocean

import kotlin.random.Random
import app.landscape.LandscapeViewModel
import math.Easing
import rs.lib.mp.event.DeltaEvent
import app.ocean.SeaCreature.Holder.Info
import app.ocean.SeaCreature.Holder.Mode
import yo.lib.gl.effects.water.real.WaterLayer

class OceanBird(oceanLife: OceanLandscape2, symbolName: String, info: Info) : SeaCreature(oceanLife, symbolName, info) {
    /**
     * Near-zero wind keeps the previous heading. Otherwise speed grows with the square of the
     * wind: wind 5 gives 1 + 25 * 0.02 = 1.5 times the base speed.
     */
    private fun updateFacing() {
        val wind = context.windSpeed
        val windStrength = Math.abs(wind)
        if (windStrength > 1e-6f) {
            direction = if (wind < 0) 1 else 2
            vx = Math.abs(speed) * (1 + windStrength * windStrength * 0.02f) * directionSign
        }
    }

    override fun onContextChanged(event: DeltaEvent) {
        updateFacing()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateFacing()
    }

    override fun placeForMode(mode: Mode) {
        val wind = context.windSpeed
        val windStrength = Math.abs(wind)
        if ((mode == Mode.OFFSCREEN_DELAYED || mode == Mode.OFFSCREEN_INSTANT) && windStrength > 1e-6f) {
            direction = if (wind < 0) 1 else 2
            if (direction == 2) {
                // Direction 2 enters at the left edge, and the world position is shifted by half
                // the width so the body starts outside the view.
                screenX = 0f
                worldX -= width / 2
            } else {
                screenX = landscapeView.getWidth().toFloat()
                worldX += width / 2
            }
            return
        } else {
            super.placeForMode(mode)
        }
    }

    companion object {
        fun adjustForWind(context: LandscapeViewModel, v: Float): Float {
            val wind = context.windSpeed
            return v / (1f + 3f * WaterLayer.normalizeWindSpeed(Math.abs(wind)))
        }
    }

    init {
        motionType = 3
        soundName = "yolib/duck-08"
        val sizeFactor = Easing.clamp(info.size / 14f, 1f, 1.6f)
        val attenuation = sizeFactor * sizeFactor
        // Bob amplitude falls with the square of size: size 22.4 gives sizeFactor 1.6 and amplitude 0.05 /
        // 2.56.
        amplitude = 0.05f / attenuation
        rotationAmplitude = 0.6f / attenuation
        frequency = 0.003f / sizeFactor
        frequency *= 1 + (Random.nextFloat() - 0.5f) * 0.1f
    }
}

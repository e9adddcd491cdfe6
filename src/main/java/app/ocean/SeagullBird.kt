/*
 * Makes a sea creature that carries a splash particle effect and bobs with an amplitude that
 * shrinks with the square of its size.
 */
package app.ocean

import kotlin.math.max
import kotlin.random.Random
import app.ocean.SeaCreature.Holder.Info

class SeagullBird(oceanLife: OceanLandscape2, symbolName: String, info: Info) : SeaCreature(oceanLife, symbolName, info) {
    override fun doStageAdded() {
        super.doStageAdded()
        val fx = SplashEffect2(this)
        // The splash sits 80 units along directionSign and is inserted at index 0, behind the
        // body. Size 15 gives sizeFactor 1, and a maxLimit of 150 then gives speed 1.
        fx.particles.setPosition(80f * directionSign, 35f)
        fx.sizeFactor = info.size / 15f
        fx.particles.setSpeed(info.maxLimit / (fx.sizeFactor * 150f))
        container.addChildAt(fx, 0)
        splashEffect = fx
    }

    init {
        motionType = 2
        soundName = "yolib/duck-08"
        // Size factor is at least 1; size 20 gives sizeFactor 2, so amplitude is 0.3 / 4.
        val sizeFactor = max(info.size / 10f, 1f)
        val attenuation = sizeFactor * sizeFactor
        amplitude = 0.3f / attenuation
        rotationAmplitude = 0.65f / attenuation
        frequency = 0.005f / sizeFactor
        frequency *= 1 + (Random.nextFloat() - 0.5f) * 0.1f
    }
}

/*
 * Sets up a SeaCreature whose wobble depends on its step count and size, and keeps its horizontal
 * speed tied to the wind.
 */
package app.ocean

import math.Easing
import kotlin.random.Random
import rs.lib.mp.event.DeltaEvent

open class SmallFish(oceanLife: OceanLandscape2, symbolName: String, info: SeaCreature.Holder.Info):
	SeaCreature(oceanLife, symbolName, info) {
	init {
		if (info.stepCount < 100) {
			motionType = 3
			touchEnabled = true
			// Size 14 or less gives factor 1. Size 21 gives 1.5, so amplitude is 0.2/2.25 ≈ 0.089
			// and frequency is 0.002 before a ±5% jitter.
			val speedFactor = Easing.clamp(info.size / 14f, 1f, 1.6f)
			val amplitudeFactor = speedFactor * speedFactor

			amplitude = 0.2f / amplitudeFactor
			rotationAmplitude = 0.7f / amplitudeFactor
			frequency = 0.003f / speedFactor
			frequency = frequency * (1 + (Random.nextFloat() - 0.5f) * 0.1f)
		} else {
			motionType = 4
			touchEnabled = false
		}
	}

	override fun onContextChanged(e: DeltaEvent) {
		val wind = getContext().getWindSpeed() * 3.6f
		val speedFactor = 1.5000001f
		vx = speed + wind * speedFactor * 0.2f
	}

	override fun doStageAdded() {
		super.doStageAdded()
	}
}

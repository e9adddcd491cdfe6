/*
 * Estimates how much of a round shiner stays visible above the horizon line.
 */
package app.ocean

import kotlin.math.cos
import kotlin.math.sin
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class ShinerOcclusionLayer(landscape: Landscape) : LandscapeView(landscape) {
    /**
     * Samples 8 points evenly around the circle and returns the share not below the horizon. For
     * example, 3 points below gives 1 - 3/8 = 0.625.
     */
    override fun doFindShinerOcclusion(cx: Float, cy: Float, r: Float): Float {
        val horizonY = globalHorizonLevel
        var result = 0f
        val N = 8
        val da = 1 / N.toFloat() * Math.PI.toFloat() * 2f
        var i = 0
        // count the circle sample points that lie below the horizon
        while (i < N) {
            val a = i * da
            tempPoint.x = cx + sin(a.toDouble()).toFloat() * r
            tempPoint.y = cy + cos(a.toDouble()).toFloat() * r
            if (tempPoint.y > horizonY) {
                result++
            }
            i++
        }
        return 1 - result / N
    }
}

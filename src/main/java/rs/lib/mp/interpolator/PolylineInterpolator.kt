package rs.lib.mp.interpolator

/**
 * Maps x to y along the straight segments between the points, which are in x order; outside
 * them y is the nearest end's.
 */
open class PolylineInterpolator(private val points: Array<InterpolationPoint>) {
    fun interpolate(x: Float): Float {
        // An empty array throws here.
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            // For example, points (0,0) and (10,100) give 25 at x 2.5. A repeated x is never
            // divided by, because a smaller x returns earlier.
            if (x <= b.x) return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return points.last().y
    }
}

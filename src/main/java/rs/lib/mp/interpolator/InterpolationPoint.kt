/*
 * One x, y point of the polyline that PolylineInterpolator follows.
 */
package rs.lib.mp.interpolator

class InterpolationPoint(val x: Float, val y: Float)

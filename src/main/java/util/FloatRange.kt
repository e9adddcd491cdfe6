/*
 * A mutable pair of float bounds; start may exceed end, as nothing checks them.
 */
package util

class FloatRange(var start: Float, var end: Float)

package gl

/**
 * What runs work for a GL surface: once the surface is released, work for it is dropped.
 */
interface SurfaceOwner {
    /**
     * true marks the surface gone, after which work for it is dropped.
     */
    fun setReleased(released: Boolean)
}

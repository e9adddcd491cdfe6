package font

/**
 * Text size in pixels.
 */
class FontStyle(val size: Float)

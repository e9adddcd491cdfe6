package yo.skyeraser.core

import java.io.IOException

/**
 * A photo doesn't fit in memory at any sample size that may be used.
 */
class NotEnoughMemoryException(message: String) : IOException(message)

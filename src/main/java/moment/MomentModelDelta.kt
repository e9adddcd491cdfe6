package moment

/**
 * What changed in a moment model.
 */
class MomentModelDelta(@JvmField var all: Boolean = false, @JvmField var weather: Boolean = false)

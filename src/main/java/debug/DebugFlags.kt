package debug

/**
 * Debug switches; all off in this build.
 */
object DebugFlags {
    @JvmField
    var enabled = false
    @JvmField
    var isDebug = false
    @JvmField
    var isPreview = false
    @JvmField
    var disableLife = false
    @JvmField
    var timeLineDebug = false
    @JvmField
    var weatherCellsDebug = false
}

package build

import debug.DebugFlags

/**
 * What this build is made for: a phone layout, no focus navigation.
 */
object BuildFlags {
    @JvmField
    var compact = false
    @JvmField
    var large = false
    @JvmField
    var isTablet = false
    @JvmField
    var focusNavigation = false
    @JvmField
    var isDebug = DebugFlags.isDebug
    @JvmField
    var enabled = DebugFlags.enabled
}

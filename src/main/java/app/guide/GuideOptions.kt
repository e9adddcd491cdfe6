package app.guide

/**
 * A run of guides that the main menu asks for: the welcome, then the landscape tips; with autoPlay
 * each starts as the one before it finishes.
 */
class GuideOptions(val controller: GuideController) {
    /**
     * All off by default, and then start(options) only stops the running guide.
     */
    var showWelcome = false
    var showTips = false
    var autoPlay = false
}

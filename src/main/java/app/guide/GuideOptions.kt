package app.guide

/**
 * How the guide run that the main menu asks for goes.
 */
class GuideOptions(val guideController: GuideController) {
    var showWelcome = false
    var showTips = false
    var autoPlay = false
}

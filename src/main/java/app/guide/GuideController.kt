package app.guide

import app.logging.AppLog

/**
 * Starts the main screen's guides (the guides themselves come with their own issue).
 */
class GuideController {
    fun start(options: GuideOptions) {
        AppLog.info("GuideController", "start: welcome=%s, tips=%s, autoPlay=%s", options.showWelcome, options.showTips, options.autoPlay)
    }
}

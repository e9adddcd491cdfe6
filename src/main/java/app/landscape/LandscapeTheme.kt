package app.landscape

import font.FontStyle
import ui.UiManager

/**
 * The landscape screen's look: its fonts, from the UI manager's.
 */
class LandscapeTheme(private val uiManager: UiManager) {
    /**
     * Read from the font manager on each call; nothing is cached.
     */
    fun getMediumFontStyle(): FontStyle = uiManager.getFontManager().getMediumFontStyle()

    fun getSmallFontStyle(): FontStyle = uiManager.getFontManager().getSmallFontStyle()
}

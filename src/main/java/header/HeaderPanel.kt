/*
 * Builds a horizontal row of temperature, time and inspector-folder controls, all fed from one
 * moment model. Sizes and spacing wait for doStageAdded because they use the stage's UI scale.
 * Each indicator gets its own skin box from skin().
 */
package header

import layout.HorizontalLayout
import moment.MomentModel
import rs.lib.gl.ui.LayoutContainer
import rs.lib.mp.pixi.ColorBox
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.gl.ui.inspector.InspectorFolder

/**
 * The HUD's top row: the temperature and the time of the moment, each on a dark box.
 */
class HeaderPanel(momentModel: MomentModel) : LayoutContainer(HorizontalLayout()) {
    val temperatureIndicator = TemperatureIndicator(momentModel)
    val timeIndicator = TimeIndicator(momentModel.getMoment())
    val inspector = Inspector()
    val inspectorFolder = InspectorFolder(inspector)

    init {
        name = "header"
        (layout as HorizontalLayout).setAlign(2)
        addChild(temperatureIndicator)
        addChild(timeIndicator)
        addChild(inspectorFolder)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val scale = stage.uiManager.scale
        (layout as HorizontalLayout).setSpacing(8 * scale)
        temperatureIndicator.fontStyle = stage.uiManager.getFontManager().getMediumFontStyle()
        // With scale 2 this gives a 144 x 80 temperature box.
        temperatureIndicator.setSize(72 * scale, 40 * scale)
        temperatureIndicator.setDefaultSkin(skin())
        timeIndicator.setDefaultSkin(skin())
    }

    private fun skin() = ColorBox().apply {
        // Black at 35% opacity, so the landscape shows through.
        color = 0x000000
        alpha = 0.35f
    }
}

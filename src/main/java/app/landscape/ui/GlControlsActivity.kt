/*
 * Shows a LandscapeGlView and, when its surface is created, builds the stage's controls: an icon
 * text field above a slider, both placed in scaled units. Each slider change rewrites the field's
 * text with the slider value to two decimals, so 0.5 shows as "0.50". The GL view is disposed when
 * the activity is destroyed.
 */
package app.landscape.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import glview.LandscapeGlView
import rs.lib.gl.ui.IconTextField
import rs.lib.gl.ui.Slider
import rs.lib.gl.ui.TextLabel
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorBox

/**
 * A GL screen for the controls that no screen of the app holds yet: a slider, and an icon text
 * field that shows the slider's value. The start command opens it by name.
 */
class GlControlsActivity : AppCompatActivity() {
    lateinit var glView: LandscapeGlView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glView = LandscapeGlView(this)
        glView.surfaceCreated.add(EventListener<Event> { buildStage() })
        setContentView(glView)
    }

    private fun buildStage() {
        // Without a stage, nothing is built.
        val stage = glView.renderer.stage ?: return
        // surfaceCreated can fire again, and a stage that already holds children is kept as it is,
        // so the controls are never added twice.
        if (stage.children.isNotEmpty()) return
        val scale = stage.uiManager.scale
        val icon = ColorBox().apply {
            setSize(12 * scale, 12 * scale)
            color = 0xffcc00
        }
        val field = IconTextField(icon, TextLabel()).apply {
            name = "valueField"
            setSpacing(6 * scale)
            setText("0.0")
            x = 16 * scale
            y = 16 * scale
        }
        val slider = Slider().apply {
            name = "slider"
            setLabelStyle(stage.uiManager.getFontManager().getMediumFontStyle())
            setPrefix("value ")
            x = 16 * scale
            y = 56 * scale
        }
        slider.onValueChange.add(EventListener<Any?> { field.setText("%.2f".format(slider.value)) })
        stage.addChild(field)
        stage.addChild(slider)
    }

    override fun onDestroy() {
        super.onDestroy()
        glView.dispose()
    }
}

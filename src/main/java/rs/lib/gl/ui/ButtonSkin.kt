/*
 * Keeps pressed and highlighted flags and recomputes the box colour after every change to either.
 */
package rs.lib.gl.ui

import rs.lib.mp.pixi.ColorBox

/**
 * A button's box: dark grey, lighter while pressed, orange while highlighted.
 */
class ButtonSkin : ColorBox(), PressableSkin {
    private var pressed = false
    private var highlighted = false

    init {
        alpha = 0.8f
        // Gives the box its idle colour before any state call.
        update()
    }

    override fun setPressed(pressed: Boolean) {
        this.pressed = pressed
        update()
    }

    fun startHighlight() {
        highlighted = true
        update()
    }

    fun stopHighlight() {
        highlighted = false
        update()
    }

    private fun update() {
        // Highlight is checked first, so pressing a highlighted box keeps it orange.
        color = if (highlighted) 0xff8c00 else if (pressed) 0x777777 else 0x333333
    }
}

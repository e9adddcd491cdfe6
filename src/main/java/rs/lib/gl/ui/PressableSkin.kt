/*
 * Lets a skin follow a control's pressed state, on or off.
 */
package rs.lib.gl.ui

interface PressableSkin {
    fun setPressed(pressed: Boolean)
}

package rs.lib.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent

/**
 * A text on a button skin; a touch presses it and its end tells onPress.
 */
class Button : SkinnedContainer(TextLabel()) {
    @JvmField
    val onPress = Signal<Event>()

    init {
        setDefaultSkin(ButtonSkin())
        isInteractive = true
    }

    fun setText(text: String) = (content as TextLabel).setText(text)

    override fun motion(event: TouchEvent) {
        setPressed(!event.isEnd())
        (defaultSkin as ButtonSkin).setPressed(!event.isEnd())
        if (event.isEnd()) onPress.dispatch(Event())
        event.consumed = true
    }
}

package rs.lib.gl.ui

import font.FontStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent

/**
 * A text on a button skin; a touch presses it and its end tells onPress.
 */
class Button : SkinnedContainer(TextLabel()) {
    @JvmField
    val onPress = Signal<Event>()
    @JvmField
    var fontStyle: FontStyle? = null
    @JvmField
    var minTouchWidth = 0f
    @JvmField
    var minTouchHeight = 0f
    private var pressEffect: String? = null

    init {
        setDefaultSkin(ButtonSkin())
        isInteractive = true
    }

    fun setText(text: String) = (content as TextLabel).setText(text)

    /**
     * A button without a text gets the word of its job: it closes.
     */
    fun init() {
        if ((content as TextLabel).getText() == null) setText("Close")
    }

    fun setPressEffect(effect: String) {
        pressEffect = effect
    }

    /**
     * A touch screen has no hover: the effect is never shown.
     */
    fun setHoverEffect(effect: String) {
    }

    fun setEnabled(enabled: Boolean) {
        isInteractive = enabled
    }

    fun apply() = validate()

    fun getTextField() = (content as TextLabel).getTextField()!!

    override fun doInit() {
        // The style is given to the label before super.doInit, so it is in place when the label's
        // field is made.
        fontStyle?.let { (content as TextLabel).fontStyle = it }
        super.doInit()
    }

    /**
     * The touch area grows to the minimal touch size around the button's centre.
     */
    override fun hitTest(localX: Float, localY: Float): Boolean {
        // For example, minTouchWidth 48 on a button 30 wide widens the area by 9 on each side. A
        // button larger than the minimum keeps its own size.
        val dx = maxOf(0f, (minTouchWidth - width) / 2)
        val dy = maxOf(0f, (minTouchHeight - height) / 2)
        return localX >= -dx && localY >= -dy && localX < width + dx && localY < height + dy
    }

    override fun motion(event: TouchEvent) {
        // Every event but the end keeps the button pressed. The end releases it and dispatches
        // onPress.
        setPressed(!event.isEnd())
        if (pressEffect == "alpha") alpha = if (event.isEnd()) 1f else 0.6f
        (defaultSkin as ButtonSkin).setPressed(!event.isEnd())
        if (event.isEnd()) onPress.dispatch(Event())
        event.consumed = true
    }
}

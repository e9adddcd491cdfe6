package rs.lib.gl.ui

import font.FontStyle
import text.TextField
import kotlin.math.abs
import kotlin.math.sign

/**
 * A control showing a text field, as large as its text; without a font style it takes the
 * stage's medium font. Its colour and alpha are the UI scheme's values under its keys; it fades
 * to a target alpha over the animation duration.
 */
class TextLabel @JvmOverloads constructor(@JvmField var fontStyle: FontStyle? = null) : UiControl() {
    private var text: String? = null
    private var textField: TextField? = null
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private var hudReadConflict: HudReadConflict? = null
    private var targetAlpha = Float.NaN
    private var alphaAnimationDuration = 0
    private var lastFrameTime = 0L

    fun getText(): String? = text

    fun setText(value: String?) {
        text = value
        // Before doInit there is no field; doInit copies the stored text into it.
        textField?.setText(value ?: "")
        invalidate()
    }

    fun getTextField(): TextField? = textField

    fun setAlphaKey(key: String) {
        alphaKey = key
        invalidate()
    }

    fun setColorKey(key: String) {
        colorKey = key
        invalidate()
    }

    fun setEnabled(enabled: Boolean) {
        isInteractive = enabled
    }

    /**
     * Below the conflict's boundary the text is drawn black, to be read over a light landscape.
     */
    fun setHudReadConflict(value: HudReadConflict?) {
        hudReadConflict = value
        invalidate()
    }

    fun apply() = validate()

    fun setTargetAlpha(value: Float) {
        targetAlpha = value
        // The clock starts here, so the first frame's step counts from this call.
        lastFrameTime = System.currentTimeMillis()
    }

    fun setAlphaAnimationDuration(ms: Int) {
        alphaAnimationDuration = ms
    }

    override fun updateWorldTransform() {
        if (!targetAlpha.isNaN()) {
            val now = System.currentTimeMillis()
            // step is the alpha change for the time since the last frame. For example, with a 500
            // ms duration a 50 ms frame moves alpha by 0.1. A duration of 0 or less jumps straight
            // to the target.
            val step = if (alphaAnimationDuration <= 0) 1f else (now - lastFrameTime) / alphaAnimationDuration.toFloat()
            lastFrameTime = now
            // Within one step alpha lands exactly on the target and NaN ends the animation.
            // Otherwise alpha moves one step toward the target.
            alpha = if (abs(targetAlpha - alpha) <= step) targetAlpha.also { targetAlpha = Float.NaN } else alpha + sign(targetAlpha - alpha) * step
        }
        super.updateWorldTransform()
    }

    override fun doInit() {
        val field = TextField(fontStyle ?: stage.uiManager.getFontManager().getMediumFontStyle())
        field.setText(text ?: "")
        addChild(field)
        textField = field
    }

    override fun doLayout() {
        // Before doInit there is no field and layout does nothing.
        val field = textField ?: return
        val uiManager = stage.uiManager
        colorKey?.let { field.color = uiManager.getColor(it) }
        alphaKey?.let { field.alpha = uiManager.getFloat(it) }
        val boundary = hudReadConflict?.boundary ?: -1f
        // This runs after the scheme colour, so black overrides it. y is the label's top, so a
        // label is in conflict once its bottom passes the boundary.
        if (boundary != -1f && y + field.height > boundary) field.color = 0x000000
        setSizeInternal(field.width, field.height, false)
    }
}

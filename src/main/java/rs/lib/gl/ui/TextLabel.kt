package rs.lib.gl.ui

import font.FontStyle
import text.TextField

/**
 * A control showing a text field, as large as its text; without a font style it takes the
 * stage's medium font.
 */
class TextLabel @JvmOverloads constructor(@JvmField var fontStyle: FontStyle? = null) : UiControl() {
    private var text: String? = null
    private var textField: TextField? = null

    fun getText(): String? = text

    fun setText(value: String?) {
        text = value
        textField?.setText(value ?: "")
        invalidate()
    }

    fun getTextField(): TextField? = textField

    override fun doInit() {
        val field = TextField(fontStyle ?: stage.uiManager.getFontManager().getMediumFontStyle())
        field.setText(text ?: "")
        addChild(field)
        textField = field
    }

    override fun doLayout() {
        val field = textField ?: return
        setSizeInternal(field.width, field.height, false)
    }
}

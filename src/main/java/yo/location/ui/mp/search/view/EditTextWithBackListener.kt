package yo.location.ui.mp.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * An EditText that tells its listener of the back key pressed while it has the keyboard, before
 * the keyboard handles it.
 */
class EditTextWithBackListener(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    interface OnImeBackListener {
        fun onImeBack(editText: EditTextWithBackListener, text: String?): Boolean
    }

    private var listener: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener) {
        this.listener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val listener = listener
        // Only the key's release reaches the listener, so one back press calls it once. Presses
        // without a listener go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
            // The listener's result is returned as is: true consumes the key before the keyboard
            // sees it.
            return listener.onImeBack(this, text?.toString())
        }
        return super.onKeyPreIme(keyCode, event)
    }
}

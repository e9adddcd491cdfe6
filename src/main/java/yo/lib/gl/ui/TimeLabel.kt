/*
 * Both the one-second watchdog timer and the moment's changes post refresh onto the control's
 * thread; refresh rewrites the text only when it differs. The listeners are added on stage entry
 * and removed on stage exit, and the timer is disposed with the control.
 */
package yo.lib.gl.ui

import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import text.TextField
import time.TimeFormatterProvider
import timer.WatchdogTimer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The moment's time, 12 or 24 hour as the time format says, centred in the control's width; it
 * is checked every second, on the stage's thread.
 */
class TimeLabel(private val moment: Moment) : UiControl() {
    private lateinit var textField: TextField
    private val timer = WatchdogTimer(1000)
    /**
     * The timer and the moment share one listener, so a tick or a change posts refresh instead of
     * running it on the caller's thread.
     */
    private val onTick = EventListener<Event> { threadController.post { refresh() } }

    override fun doInit() {
        textField = TextField(stage.uiManager.getFontManager().getMediumFontStyle())
        addChild(textField)
        timer.onTick.add(onTick)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(onTick)
        refresh()
        timer.start()
    }

    override fun doStageRemoved() {
        timer.stop()
        moment.onChange.remove(onTick)
    }

    override fun doDispose() {
        timer.dispose()
    }

    fun getText(): String = textField.getText()

    private fun refresh() {
        val pattern = if (TimeFormatterProvider.get().is24Hour()) "H:mm" else "h:mm a"
        val text = SimpleDateFormat(pattern, Locale.US).format(Date(moment.getTime()))
        // Unchanged text means no invalidate and no relayout while the minute stays the same.
        if (text == textField.getText()) return
        textField.setText(text)
        invalidate()
    }

    override fun doLayout() {
        val width = if (explicitWidth.isNaN()) textField.width else explicitWidth
        // Rounded down to whole pixels, so a width of 100 and a text width of 33 give x = 33.
        textField.x = ((width - textField.width) / 2).toInt().toFloat()
        setSizeInternal(width, textField.height, false)
    }
}

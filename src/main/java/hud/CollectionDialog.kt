/*
 * Shows a centred title button with a close button below it on the HUD, posting the setup to the
 * stage's thread. Pressing either button removes both buttons, dispatches finishedEvent with
 * RESULT_SELECTED or RESULT_CANCELLED, and then runs onClose, in that order. setTitle sets the
 * title button's text directly, so a title set before show() is there when the button is laid out.
 */
package hud

import rs.lib.gl.ui.Button
import rs.lib.mp.event.Signal

/**
 * The landscape collection's tip over the HUD: the title, which a tap selects, and a close button.
 * Either way it goes, tells finishedEvent its result and then runs onClose. Built on the GL thread.
 */
class CollectionDialog(private val source: CollectionSource, private val onClose: Runnable) {
    class Event(@JvmField val dialog: CollectionDialog, @JvmField val result: Int) : rs.lib.mp.event.Event()

    @JvmField
    val finishedEvent = Signal<Event>()
    @JvmField
    var mode = DEFAULT_MODE
    private val titleButton = Button()
    private val closeButton = Button()

    fun setTitle(title: String) = titleButton.setText(title)

    fun show() {
        val hud = source.hud
        hud.stage.getThreadController().post {
            titleButton.name = "collection-dialog"
            closeButton.name = "collection-dialog-close"
            closeButton.setText("Close")
            for (button in listOf(titleButton, closeButton)) {
                button.init()
                hud.addChild(button)
                button.validate()
            }
            // Centring: with a HUD 1080 wide and a button 300 wide, x = 390. The close button sits
            // directly under the title.
            titleButton.x = (hud.width - titleButton.width) / 2
            titleButton.y = (hud.height - titleButton.height) / 2
            closeButton.x = (hud.width - closeButton.width) / 2
            closeButton.y = titleButton.y + titleButton.height
            titleButton.onPress.add { finish(RESULT_SELECTED) }
            closeButton.onPress.add { finish(RESULT_CANCELLED) }
        }
    }

    /**
     * The buttons are removed before listeners hear the result, so the HUD is already clear when
     * they act.
     */
    private fun finish(result: Int) {
        titleButton.parent?.removeChild(titleButton)
        closeButton.parent?.removeChild(closeButton)
        finishedEvent.dispatch(Event(this, result))
        onClose.run()
    }

    companion object {
        const val DEFAULT_MODE = 0
        const val RESULT_CANCELLED = 0
        const val RESULT_SELECTED = 1
    }
}

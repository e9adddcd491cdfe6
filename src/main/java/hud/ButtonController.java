/*
 * Adds a labelled button to the HUD on the HUD's thread and keeps it at the HUD's right edge under
 * the swipe area, laying it out again after every HUD layout. A press removes the button and then
 * signals clickEvent on the main thread, so listeners there may work with Android views. Both
 * init() and dispose() only post work to the HUD's thread, so their effects happen later, not
 * during the call.
 */
package hud;

import kotlin.Unit;
import rs.lib.gl.ui.Button;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * The location panel's button on the HUD, at its right under the header. A tap drops the button
 * and tells clickEvent on the main thread; dispose() drops it too.
 */
public class ButtonController {
    public final Signal<Event> clickEvent = new Signal<>();
    private final LandscapeHud hud;
    private final Button button = new Button();
    /**
     * Kept in a field so dispose() can remove the same listener that init() added.
     */
    private final EventListener<Event> layoutListener = e -> layout();

    public ButtonController(LandscapeHud hud) {
        this.hud = hud;
    }

    public void init() {
        hud.getThreadController().post(() -> {
            button.name = "location";
            button.setText("Location");
            button.init();
            hud.addChild(button);
            hud.getOnAfterLayout().add(layoutListener);
            layout();
            button.onPress.add((EventListener<Event>) e -> {
                dispose();
                ThreadController.getMain().post(() -> {
                    clickEvent.dispatch(new Event());
                    return Unit.INSTANCE;
                });
            });
            return Unit.INSTANCE;
        });
    }

    private void layout() {
        button.validate();
        // For example, with HUD width 1080, button width 200 and scale 2, x = 1080 - 200 - 16 =
        // 864.
        float margin = 8 * hud.getStage().getUiManager().scale;
        button.setX(hud.getWidth() - button.getWidth() - margin);
        button.setY(hud.getSwipeHud().getY() + hud.getSwipeHud().getHeight() + margin);
    }

    public void dispose() {
        hud.getThreadController().post(() -> {
            hud.getOnAfterLayout().remove(layoutListener);
            if (button.parent != null) button.parent.removeChild(button);
            return Unit.INSTANCE;
        });
    }
}

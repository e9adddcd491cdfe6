package rs.lib.mp.event;

/**
 * Receives what a signal dispatches.
 */
public interface EventListener<T> {
    /**
     * Called once per dispatch with the signal's value, which may be null.
     */
    void onEvent(T value);
}

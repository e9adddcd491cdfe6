package rs.lib.mp.event;

import rs.lib.mp.thread.ThreadController;

/**
 * A value whose listeners hear of each change; it dispatches the new value.
 */
public class ObservableValue<T> extends Signal<T> {
    private final T initialValue;
    private T value;

    public ObservableValue() {
        this(null);
    }

    public ObservableValue(T value) {
        this.initialValue = value;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * Dispatches only when the value changes.
     */
    public void setValue(T value) {
        // Compared by equals, not identity. A null equals only null.
        if (value == null ? this.value == null : value.equals(this.value)) return;
        update(value);
    }

    /**
     * Stores the value and dispatches it even when it is equal to the old one.
     */
    public void update(T value) {
        this.value = value;
        dispatch(value);
    }

    /**
     * Sets the value on the main thread, from any thread.
     */
    public void post(T value) {
        // setValue runs on the main thread, so getValue right after post may still give the old
        // value.
        ThreadController.getMain().execute(() -> {
            setValue(value);
            return null;
        });
    }

    public void clear() {
        setValue(null);
    }

    /**
     * Goes back to the initial value without telling the listeners.
     */
    public void reset() {
        // A later setValue equal to the initial value then dispatches nothing.
        value = initialValue;
    }

    public void dispose() {
        // Listeners go first, so none hears the value set to null.
        removeAll();
        value = null;
    }
}

package app.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The listeners of the game activity's lifecycle.
 */
public final class LifecycleUtils {

    private static final List<LifecycleListener> listeners = new ArrayList<>();

    private LifecycleUtils() {
    }

    /** Adds a listener once and tells it that it is attached. */
    public static void registerListener(LifecycleListener listener) {
        // contains uses equals, so an equal listener is neither added twice nor attached again.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        listener.onAttached();
    }

    /** Hands one lifecycle event to every listener, in the order they were registered. */
    public static void dispatch(Consumer<LifecycleListener> event) {
        // Loops over a copy, so a listener may register another during an event. The new one gets
        // only later events.
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            event.accept(listener);
        }
    }
}

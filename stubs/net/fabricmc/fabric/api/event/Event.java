/*
 * Stand-in for the Fabric API's Event: keeps the registered listeners so that the host can fire
 * or clear them.
 */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** Adds a listener. */
    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener in the order they were registered; used by the host. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }

    /** Drops every listener, so that the host can load the mod afresh. */
    public void clear() {
        listeners.clear();
    }
}

// Stand-in for the mod loader (see README: stubs/): an event bus (implementation: de.calsator.neofab.bus.EventBus).
package de.calsator.neofab.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listens to events of the given class (and its subclasses) at normal priority. */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    /** Runs the listeners by priority, skipping cancelled events where they ask so; returns the event. */
    <T extends Event> T post(T event);
}

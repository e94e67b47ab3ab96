// Stand-in for the mod loader (see README: stubs/): an event that listeners may cancel.
package de.calsator.neofab.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}

// Stand-in for the mod loader (see README: stubs/): the base class of every event posted on a bus.
package de.calsator.neofab.bus.api;

public abstract class Event {
    /** Set through {@link ICancellableEvent}; the bus skips listeners that do not receive cancelled events. */
    boolean canceled;
}

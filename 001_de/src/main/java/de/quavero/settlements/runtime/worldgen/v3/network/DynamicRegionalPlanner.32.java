package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * The caller supplies this. Charges go to the phase string given to the pure variant.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {

        /** Charges the given units of work to the named phase. */
        void reserve(long units, String phase);
    }

}

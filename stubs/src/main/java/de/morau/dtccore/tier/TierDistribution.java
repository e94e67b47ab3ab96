// Stand-in for the core mod b7_core (see README: stubs/): relative roll weights of the tiers 1..6.
package de.morau.dtccore.tier;

public final class TierDistribution {
    private static final int[] WEIGHTS = {40, 25, 16, 10, 6, 3};

    private TierDistribution() {
    }

    /** A fresh copy, index 0 is tier 1. */
    public static int[] weights() {
        return WEIGHTS.clone();
    }
}

// Stand-in for the game's class (see README: stubs/): a set of feature flags, kept as bits.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);

    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public static FeatureFlagSet of(FeatureFlag... flags) {
        long mask = 0L;
        for (FeatureFlag flag : flags) mask |= 1L << flag.bit;
        return new FeatureFlagSet(mask);
    }

    /** True if every flag of this set is also in the other. */
    public boolean isSubsetOf(FeatureFlagSet other) {
        // Sets here carry no flag universe, so only the bits are compared; the game also returns
        // false for sets from different universes.
        return (mask & ~other.mask) == 0L;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FeatureFlagSet set && set.mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}

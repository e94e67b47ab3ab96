// Stand-in for the game's class (see README: stubs/): the vanilla feature flags and the default set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /**
     * Only the vanilla flag exists here; the game also defines experimental flags.
     */
    public static final FeatureFlag VANILLA = new FeatureFlag(0);
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(VANILLA);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }

    /** True if the set enables anything beyond the vanilla flag. */
    public static boolean isExperimental(FeatureFlagSet set) {
        return !set.isSubsetOf(VANILLA_SET);
    }
}

// Stand-in for the core mod b7_core (see README: stubs/): the six item quality tiers.
package de.morau.dtccore.tier;

public enum ToolTier {
    TIER_1(1, 1.0D),
    TIER_2(2, 1.25D),
    TIER_3(3, 1.5D),
    TIER_4(4, 1.75D),
    TIER_5(5, 2.0D),
    TIER_6(6, 2.5D);

    private final int number;
    private final double durabilityMultiplier;

    ToolTier(int number, double durabilityMultiplier) {
        this.number = number;
        this.durabilityMultiplier = durabilityMultiplier;
    }

    public int number() {
        return number;
    }

    public double durabilityMultiplier() {
        return durabilityMultiplier;
    }

    public static ToolTier byNumber(int number) {
        if (number < 1 || number > values().length) {
            throw new IllegalArgumentException("tool tier must be 1..6: " + number);
        }
        return values()[number - 1];
    }
}

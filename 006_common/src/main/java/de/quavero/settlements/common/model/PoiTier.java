package de.quavero.settlements.common.model;

/** The six gameplay tiers. */
public enum PoiTier {
    TIER_1(1),
    TIER_2(2),
    TIER_3(3),
    TIER_4(4),
    TIER_5(5),
    TIER_6(6);

    private final int level;

    PoiTier(int level) {
        this.level = level;
    }

    /** One-based tier number. */
    public int level() {
        return level;
    }

    /** Resolves a tier number; values outside 1 to 6 are rejected. */
    public static PoiTier fromLevel(int level) {
        return switch (level) {
            case 1 -> TIER_1;
            case 2 -> TIER_2;
            case 3 -> TIER_3;
            case 4 -> TIER_4;
            case 5 -> TIER_5;
            case 6 -> TIER_6;
            default -> throw new IllegalArgumentException("POI tier must be between 1 and 6: " + level);
        };
    }
}

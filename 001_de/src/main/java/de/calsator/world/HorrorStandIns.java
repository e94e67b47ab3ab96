/*
 * Lists the retired block and item paths of horror_element_mod next to their b7_cities
 * replacements, one pair per row. Every replacement here keeps the same path in the new namespace.
 */
package de.calsator.world;

/**
 * Retired {@code horror_element_mod} block and item ids and the b7_cities stand-ins that replace
 * them. The stand-ins are the decor blocks registered under the same paths (deko traps, wardrobe,
 * posters), so old worlds and structure templates keep their blocks and items.
 */
final class HorrorStandIns {
    /**
     * Each entry is {retired path, replacement "namespace:path"}; B7World aliases the block and the
     * item of the retired id to the replacement.
     */
    static final String[][] MAP = {
            {"brittle_floor", "b7_cities:brittle_floor"},
            {"brittle_stairs", "b7_cities:brittle_stairs"},
            {"can_alarm", "b7_cities:can_alarm"},
            {"spent_shells", "b7_cities:spent_shells"},
            {"old_wardrobe", "b7_cities:old_wardrobe"},
            {"missing_poster", "b7_cities:missing_poster"},
    };

    /**
     * Never instantiated; only the static table is used.
     */
    private HorrorStandIns() {
    }
}

/*
 * Classifies item ids. Any parsable id in the survival_instinct namespace counts as superseded
 * unless it equals the money id. Superseded items are trade-blocked unless they are one of six
 * listed drinks.
 */
package de.quavero.settlements.runtime.economy;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** Marks Survival Instinct items as superseded and blocks trading them, except the listed drinks. */
public final class SurvivalInstinctContentPolicy {
    public static final String NAMESPACE = "survival_instinct";
    public static final String MONEY = "b7_core:dollars";
    private static final Set<String> TRADE_DRINKS = Set.of("survival_instinct:bottle_of_water",
            "survival_instinct:gallon_of_water", "survival_instinct:apple_juice",
            "survival_instinct:blue_soda", "survival_instinct:lemon_soda", "survival_instinct:red_soda");
    private SurvivalInstinctContentPolicy() {
    }
    public static boolean isTradeBlocked(String itemId) {
        // For example, survival_instinct:apple_juice is superseded yet tradable, while an
        // unparsable id is neither superseded nor blocked.
        return isSuperseded(itemId) && !TRADE_DRINKS.contains(itemId);
    }
    public static boolean isSuperseded(String itemId) {
        Identifier parsed = Identifier.tryParse(itemId);
        return parsed != null && NAMESPACE.equals(parsed.getNamespace()) && !MONEY.equals(parsed.toString());
    }
}

// Stand-in for the core mod b7_core (see README: stubs/): the core's item data components,
// registered as b7_core:<name> in the game's data component registry.
package de.morau.dtccore.registry;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ModDataComponents {
    private static final DataComponentType<Integer> TOOL_TIER_TYPE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("b7_core", "tool_tier"),
            DataComponentType.<Integer>builder().persistent(Codec.INT).build());

    /** Quality tier 1..6 of a tiered tool, weapon or armour piece. */
    public static final Supplier<DataComponentType<Integer>> TOOL_TIER = () -> TOOL_TIER_TYPE;

    private ModDataComponents() {
    }
}

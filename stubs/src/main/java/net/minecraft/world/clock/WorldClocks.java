// Stand-in for the game's class (see README: stubs/): keys of the vanilla world clocks.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<Registry<WorldClock>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("world_clock"));
    public static final ResourceKey<WorldClock> OVERWORLD =
            ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld"));

    private WorldClocks() {
    }
}

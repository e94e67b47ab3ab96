// Stand-in for the core mod b7_core (see README: stubs/): answers the danger zone at a position
// from the providers mods register; the first registered provider answers, START_FOREST without one.
// The host counts b7_core as loaded by this class (Host.OTHER_MODS), so the core's item, its currency
// b7_core:dollars, is registered as this class loads.
package de.morau.dtccore.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class DangerZoneApi {
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    static {
        Items.registerItem(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_core", "dollars")),
                Item::new, new Item.Properties());
    }

    private DangerZoneApi() {
    }

    public interface Provider {
        DangerZone zoneAt(ServerLevel level, int blockX, int blockZ);
    }

    public static synchronized void registerProvider(String modId, Provider provider) {
        PROVIDERS.put(Objects.requireNonNull(modId, "modId"), Objects.requireNonNull(provider, "provider"));
    }

    public static DangerZone zoneAt(ServerLevel level, int blockX, int blockZ) {
        Provider provider;
        synchronized (DangerZoneApi.class) {
            provider = PROVIDERS.values().stream().findFirst().orElse(null);
        }
        DangerZone zone = provider == null ? null : provider.zoneAt(level, blockX, blockZ);
        return zone == null ? DangerZone.START_FOREST : zone;
    }
}

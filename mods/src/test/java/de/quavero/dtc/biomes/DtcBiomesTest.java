package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.bus.EventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The host shows no registry; so the mod is built with its own bus and container, and the registration fired as the host fires it. */
class DtcBiomesTest {

    @Test
    void biomQuelleGeneratorStuempfeUndFlussbodenWerdenRegistriert() {
        EventBus bus = new EventBus(DtcBiomes.MOD_ID);
        new DtcBiomes(bus, new ModContainer(DtcBiomes.MOD_ID, "1.0.0", Map.of(), null, bus));
        Map<Registry<?>, List<String>> erwartet = Map.of(BuiltInRegistries.BLOCK, List.of("pine_stump", "wasteland_stump"),
                BuiltInRegistries.ITEM, List.of("pine_stump", "wasteland_stump"),
                BuiltInRegistries.BIOME_SOURCE, List.of("macro_regions", "macro_regions_v4"),
                BuiltInRegistries.CHUNK_GENERATOR, List.of("overworld_noise", "overworld_noise_v4"),
                BuiltInRegistries.FEATURE_TYPE, List.of("rare_stump", "scattered_litter"),
                NeoForgeRegistries.ATTACHMENT_TYPES, List.of("river_ground"));
        // Blocks before items, as the host fires them.
        bus.post(new RegisterEvent(BuiltInRegistries.BLOCK.key(), BuiltInRegistries.BLOCK));
        erwartet.keySet().stream().filter(registry -> registry != BuiltInRegistries.BLOCK)
                .forEach(registry -> bus.post(new RegisterEvent(registry.key(), registry)));
        erwartet.forEach((registry, pfade) -> pfade.forEach(pfad -> assertTrue(
                registry.containsKey(Identifier.fromNamespaceAndPath(DtcBiomes.MOD_ID, pfad)), registry.key() + " " + pfad)));
    }
}

// Stand-in for the game's class (see README: stubs/): a named preset of climate points to biomes.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSourceParameterList {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSourceParameterList(Preset preset, HolderGetter<Biome> biomes) {
        // A biome key missing from the getter becomes an unbound standalone reference; the game
        // looks biomes up with getOrThrow, which throws.
        this.parameters = new Climate.ParameterList<>(preset.keys().values().stream()
                .map(pair -> Pair.<Climate.ParameterPoint, Holder<Biome>>of(pair.getFirst(),
                        biomes.get(pair.getSecond()).<Holder<Biome>>map(holder -> holder)
                                .orElseGet(() -> Holder.Reference.createStandAlone(null, pair.getSecond()))))
                .toList());
    }

    public Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }

    public static Map<Preset, Climate.ParameterList<ResourceKey<Biome>>> knownPresets() {
        return Map.of(Preset.OVERWORLD, Preset.OVERWORLD.keys(), Preset.NETHER, Preset.NETHER.keys());
    }

    /**
     * The presets. The game's full overworld climate table is not rebuilt here; each preset holds a
     * small table of the biomes the parts name, spread over temperature and continentalness.
     */
    public record Preset(Identifier id) {
        public static final Preset OVERWORLD = new Preset(Identifier.withDefaultNamespace("overworld"));
        public static final Preset NETHER = new Preset(Identifier.withDefaultNamespace("nether"));

        Climate.ParameterList<ResourceKey<Biome>> keys() {
            Climate.Parameter full = Climate.Parameter.span(-1.0F, 1.0F);
            // The game's nether preset spreads five biomes over its climate space; this one maps
            // every point to nether wastes.
            if (this.equals(NETHER)) {
                return new Climate.ParameterList<>(List.of(Pair.of(
                        Climate.parameters(full, full, full, full, full, full, 0.0F), key("nether_wastes"))));
            }
            return new Climate.ParameterList<>(List.of(
                    Pair.of(Climate.parameters(full, full, Climate.Parameter.span(-1.0F, -0.2F), full, full, full, 0.0F),
                            Biomes.OCEAN),
                    Pair.of(Climate.parameters(full, full, Climate.Parameter.span(-0.2F, -0.1F), full, full, full, 0.0F),
                            Biomes.BEACH),
                    Pair.of(Climate.parameters(Climate.Parameter.span(-1.0F, -0.45F), full,
                            Climate.Parameter.span(-0.1F, 1.0F), full, full, full, 0.0F), key("snowy_plains")),
                    Pair.of(Climate.parameters(Climate.Parameter.span(-0.45F, 1.0F), full,
                            Climate.Parameter.span(-0.1F, 1.0F), full, full, full, 0.0F), Biomes.PLAINS)));
        }

        private static ResourceKey<Biome> key(String path) {
            return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
        }
    }
}

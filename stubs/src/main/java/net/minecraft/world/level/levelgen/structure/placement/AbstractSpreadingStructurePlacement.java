// Stand-in for the game's holder of the shared placement types (see README: stubs/): frequency
// reduction methods and exclusion zones.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class AbstractSpreadingStructurePlacement extends StructurePlacement {
    protected AbstractSpreadingStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, method, frequency, salt, exclusionZone);
    }

    public enum FrequencyReductionMethod implements StringRepresentable {
        DEFAULT("default"),
        LEGACY_TYPE_1("legacy_type_1"),
        LEGACY_TYPE_2("legacy_type_2"),
        LEGACY_TYPE_3("legacy_type_3");

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(FrequencyReductionMethod::byName,
                FrequencyReductionMethod::getSerializedName);

        private final String name;

        FrequencyReductionMethod(String name) {
            this.name = name;
        }

        private static FrequencyReductionMethod byName(String name) {
            for (FrequencyReductionMethod method : values()) {
                if (method.name.equals(name)) return method;
            }
            throw new IllegalArgumentException("Unknown frequency reduction method: " + name);
        }

        /** Rolls a chunk-seeded random against the frequency. */
        public boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            // All four methods run this one salted roll, which in the game belongs to DEFAULT
            // only; the legacy methods there each use their own reducer.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureWithSalt(seed, chunkX, chunkZ, salt);
            return random.nextFloat() < frequency;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Keeps this placement a number of chunks away from starts of another structure set. */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        /**
         * other_set becomes an unbound stand-alone holder that carries only the key, unlike the
         * game, which resolves it through the structure set registry.
         */
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                net.minecraft.resources.ResourceKey.codec(net.minecraft.core.registries.Registries.STRUCTURE_SET)
                        .<Holder<StructureSet>>xmap(key -> Holder.Reference.createStandAlone(null, key),
                                holder -> holder.unwrapKey().orElseThrow())
                        .fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)
        ).apply(instance, ExclusionZone::new));
    }
}

// Stand-in for the mod loader (see README: stubs/): a structure's original and modified (effective) settings.
package de.calsator.neofab.neoforge.common.world;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class ModifiableStructureInfo {
    private final StructureInfo effective;

    public ModifiableStructureInfo(StructureInfo effective) {
        this.effective = effective;
    }

    /** The effective settings (no structure modifiers run here: the original ones). */
    public StructureInfo get() {
        return effective;
    }

    public record StructureInfo(Structure.StructureSettings structureSettings) {
        public static final class Builder {
            private final StructureSettingsBuilder structureSettings;

            public Builder(StructureInfo original) {
                this.structureSettings = new StructureSettingsBuilder(original.structureSettings());
            }

            public StructureSettingsBuilder getStructureSettings() {
                return structureSettings;
            }
        }
    }

    /** The settings being modified; only the biomes can change here. */
    public static final class StructureSettingsBuilder {
        private HolderSet<Biome> biomes;

        StructureSettingsBuilder(Structure.StructureSettings original) {
            this.biomes = original.biomes();
        }

        public HolderSet<Biome> getBiomes() {
            return biomes;
        }

        public void setBiomes(HolderSet<Biome> biomes) {
            this.biomes = biomes;
        }
    }
}

// Stand-in for the game's class (see README: stubs/): the seed and structure sets a generator places starts from.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
            HolderLookup<StructureSet> structureSets) {
        // Every listed set is kept here and biomeSource and randomState are ignored, while the
        // game keeps only sets that have a structure whose biomes the source can produce.
        List<Holder<StructureSet>> sets = structureSets == null ? List.of()
                : structureSets.listElements().<Holder<StructureSet>>map(holder -> holder).toList();
        return new ChunkGeneratorStructureState(seed, sets);
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    /** Ring positions are not computed here (no strongholds are generated). */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        return List.of();
    }
}

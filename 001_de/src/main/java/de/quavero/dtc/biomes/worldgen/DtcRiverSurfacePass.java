/*
 * Applies each column's ground-family land palette to the top block of one chunk during surface
 * generation, and turns the blocks that survive into frozen river ground data. The constructor
 * takes a snapshot of the noise surface height for all 256 columns. Each evaluator from compile
 * answers only at that snapshot height and logs every non-null result through propose. After the
 * surface rules have run, finish must be called exactly once. It keeps only the logged states
 * still present in the chunk, passes them to the builder and returns the builder's frozen data.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.jspecify.annotations.Nullable;

/**
 * Surface rule for a single chunk that applies the land palette of each
 * column's ground family at the noise heightmap top, remembers every proposed
 * state and, on {@link #finish()}, records those still present in the chunk
 * into the river ground data.
 */
public final class DtcRiverSurfacePass implements MaterialRule {

    /**
     * Cached once, so palettes can be indexed by ordinal without calling values() again for each
     * compile.
     */
    private static final DtcNaturalGroundMaterials.Family[] FAMILIES =
            DtcNaturalGroundMaterials.Family.values();

    private final ChunkAccess chunk;
    private final DtcV4BiomeSource source;
    private final DtcRiverGroundData.Builder builder;
    /**
     * Per-column surface height, indexed as x | z << 4 over local coordinates 0..15, so local (5,
     * 11) is slot 181.
     */
    private final int[] topY = new int[256];
    /**
     * A null entry means the column has no proposal yet; the paired family entry is set at the
     * same time.
     */
    private final BlockState[] proposedStates = new BlockState[256];
    private final DtcNaturalGroundMaterials.Family[] proposedFamilies =
            new DtcNaturalGroundMaterials.Family[256];
    /**
     * Columns in the order of their first proposal; each slot is added once, so proposedCount
     * never exceeds 256.
     */
    private final int[] proposedIndices = new int[256];
    private int proposedCount;
    private boolean finished;

    public DtcRiverSurfacePass(
            ChunkAccess chunk,
            DtcV4BiomeSource source,
            DtcRiverGroundData.Builder builder) {
        this.chunk = Objects.requireNonNull(chunk, "surface chunk");
        this.source = Objects.requireNonNull(source, "V4 biome source");
        this.builder = Objects.requireNonNull(builder, "river ground builder");
        // The heights are read once here, so the heightmap must already be primed; later changes
        // to it are not seen.
        if (!chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG)) {
            throw new IllegalStateException("V4 river surface requires the existing noise heightmap");
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                topY[x | z << 4] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            }
        }
    }

    HolderLookup.RegistryLookup<Biome> biomeLookup() {
        return DtcSurfaceRules.biomeLookup(source);
    }

    /**
     * The codec wraps this exact instance, because the pass carries per-chunk state.
     */
    public MapCodec<? extends MaterialRule> codec() {
        return MapCodec.unit(this);
    }

    @Override
    public RuleEvaluator compile(MaterialRuleContext context) {
        // One compiled palette per family for this context, reused for every column the evaluator
        // visits.
        RuleEvaluator[] palettes = new RuleEvaluator[FAMILIES.length];
        for (DtcNaturalGroundMaterials.Family family : FAMILIES) {
            palettes[family.ordinal()] =
                    DtcSurfaceRules.landPalette(family).compile(context);
        }
        return new RuleEvaluator() {
            // Column whose family is held in family; -1 means none has been classified yet.
            private int lastIndex = -1;
            private DtcNaturalGroundMaterials.Family family;

            @Override
            public @Nullable BlockState tryApply(int x, int y, int z) {
                if (finished) {
                    throw new IllegalStateException("river surface pass is finished");
                }
                // Positions are world coordinates, and the arithmetic shift maps negatives
                // correctly: x 37 gives chunk 2, z -5 gives chunk -1.
                if (x >> 4 != chunk.getPos().x() || z >> 4 != chunk.getPos().z()) {
                    return null;
                }
                // Masking gives the local coordinate even for negative values: -5 & 15 is 11.
                int index = (x & 15) | (z & 15) << 4;
                if (y != topY[index]) {
                    return null;
                }
                // Classification runs once per column visit; a column is classified again if the
                // evaluator returns to it after another one.
                if (lastIndex != index) {
                    family = DtcNaturalGroundMaterials.classify(source.landBiomeAt(x, z))
                            .orElseThrow(() -> new IllegalStateException(
                                    "V4 surface has no DTC land role"));
                    lastIndex = index;
                }
                // A null from the palette leaves the block to other rules and records nothing.
                BlockState state = palettes[family.ordinal()].tryApply(x, y, z);
                if (state != null) {
                    propose(index, state, family);
                }
                return state;
            }
        };
    }

    private void propose(int index, BlockState state,
            DtcNaturalGroundMaterials.Family family) {
        if (!family.accepts(state)) {
            throw new IllegalStateException("river surface left its canonical palette");
        }
        // Repeated calls for a column are allowed only with the identical state instance and
        // family, so proposedIndices never holds duplicates.
        if (proposedStates[index] == null) {
            proposedIndices[proposedCount++] = index;
        } else if (proposedStates[index] != state || proposedFamilies[index] != family) {
            throw new IllegalStateException("conflicting river surface decision");
        }
        proposedStates[index] = state;
        proposedFamilies[index] = family;
    }

    public DtcRiverGroundData finish() {
        if (finished) {
            throw new IllegalStateException("river surface pass already finished");
        }
        // Set before recording, so any later tryApply on an evaluator from this pass throws.
        finished = true;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < proposedCount; i++) {
            int slot = proposedIndices[i];
            int x = chunk.getPos().getMinBlockX() + (slot & 15);
            // slot >> 4 recovers local z: slot 181 in a chunk with min block (32, -16) maps to
            // world (37, -5).
            int z = chunk.getPos().getMinBlockZ() + (slot >> 4);
            pos.set(x, topY[slot], z);
            BlockState state = proposedStates[slot];
            // Reference comparison against the current block drops proposals that a later step
            // overwrote.
            if (chunk.getBlockState(pos) == state) {
                builder.record(x, topY[slot], z, state, proposedFamilies[slot]);
            }
        }
        return builder.freeze();
    }
}

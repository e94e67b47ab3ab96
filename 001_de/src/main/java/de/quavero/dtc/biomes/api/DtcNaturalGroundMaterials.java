/*
 * Maps DTC biome holders to one of five ground families, each holding a fixed set of blocks. It
 * also filters generated block states against the family of the biome they sit in. classifyOrNull
 * picks the family by testing the holder against each biome key in turn, and every Optional and
 * nullable entry point goes through it and then through Family.accepts. A state is kept only when
 * the biome has a family and the state's block is in that family's set; otherwise callers get
 * empty or null.
 */
package de.quavero.dtc.biomes.api;

import de.calsator.world.port262.PortBlocks;
import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Finite natural-ground families owned by DTC biome assets.
 *
 * <p>Each family is bound to exactly one biome and its complete canonical material set.
 */
public final class DtcNaturalGroundMaterials {

    private DtcNaturalGroundMaterials() {
    }

    /**
     * Each constant pairs one biome key with its ground blocks; the set holds blocks, not states,
     * so every state of a listed block is accepted.
     */
    public enum Family {
        PINE_FOREST(
                DtcBiomeKeys.PINE_FOREST,
                Blocks.GRASS_BLOCK,
                Blocks.GRAVEL,
                Blocks.STONE,
                Blocks.MOSS_BLOCK,
                Blocks.PODZOL,
                Blocks.COARSE_DIRT,
                Blocks.DIRT
        ),
        BURNT_FOREST(
                DtcBiomeKeys.BURNT_FOREST,
                Blocks.COARSE_DIRT,
                Blocks.TUFF,
                PortBlocks.GRAY_TERRACOTTA,
                Blocks.BASALT,
                Blocks.BLACKSTONE,
                PortBlocks.BROWN_TERRACOTTA,
                Blocks.GRAVEL
        ),
        DESERT(
                DtcBiomeKeys.DESERT,
                Blocks.SAND,
                Blocks.RED_SAND,
                PortBlocks.ORANGE_TERRACOTTA,
                Blocks.GRAVEL,
                Blocks.COARSE_DIRT,
                Blocks.SANDSTONE,
                Blocks.RED_SANDSTONE,
                Blocks.TERRACOTTA
        ),
        SNOW(
                DtcBiomeKeys.SNOW,
                Blocks.SNOW_BLOCK,
                Blocks.PODZOL,
                Blocks.GRASS_BLOCK,
                Blocks.GRAVEL,
                Blocks.STONE,
                Blocks.DIRT,
                Blocks.PACKED_ICE
        ),
        RADIOACTIVE_WASTELAND(
                DtcBiomeKeys.RADIOACTIVE_WASTELAND,
                Blocks.GRAVEL,
                Blocks.TUFF,
                Blocks.DEEPSLATE,
                Blocks.COARSE_DIRT,
                PortBlocks.BROWN_TERRACOTTA,
                Blocks.BLACKSTONE,
                Blocks.RED_SAND
        );

        private final ResourceKey<Biome> biomeKey;
        private final Set<Block> canonicalBlocks;

        /**
         * List.of rejects null blocks, and Set.copyOf drops repeats without failing, so the size
         * comparison is what catches a repeated block: seven blocks with one repeat give a set of
         * six and throw. The resulting set is unmodifiable, so canonicalBlocks can be handed out
         * directly.
         */
        Family(ResourceKey<Biome> biomeKey, Block... canonicalBlocks) {
            this.biomeKey = Objects.requireNonNull(biomeKey, "biomeKey");
            this.canonicalBlocks = Set.copyOf(List.of(canonicalBlocks));
            if (this.canonicalBlocks.size() != canonicalBlocks.length) {
                throw new IllegalArgumentException("duplicate canonical ground material");
            }
        }

        public ResourceKey<Biome> biomeKey() {
            return biomeKey;
        }

        public Set<Block> canonicalBlocks() {
            return canonicalBlocks;
        }

        /**
         * A null state yields false rather than throwing.
         */
        public boolean accepts(BlockState state) {
            return state != null && canonicalBlocks.contains(state.getBlock());
        }
    }

    /**
     * Classifies only actual DTC biome assets listed in the authoritative material table.
     */
    public static Optional<Family> classify(Holder<Biome> publicBiome) {
        // Empty for a null holder or one that matches none of the five biome keys.
        return Optional.ofNullable(classifyOrNull(publicBiome));
    }

    /**
     * Returns the generated state only if it belongs to the canonical material set of the
     * biome's family.
     */
    public static Optional<BlockState> retainExistingSurface(
            Holder<Biome> publicBiome,
            BlockState generatedState
    ) {
        return Optional.ofNullable(retainExistingSurfaceOrNull(publicBiome, generatedState));
    }

    /**
     * Same as {@link #retainExistingSurface(Holder, BlockState)}, but yields nothing for a null
     * position.
     */
    public static Optional<BlockState> retainExistingSurface(
            Holder<Biome> publicBiome,
            BlockPos worldPosition,
            BlockState generatedState
    ) {
        // The position is only checked for null; any non-null position gives the same result as
        // the two-argument overload.
        return worldPosition == null ? Optional.empty() : retainExistingSurface(publicBiome, generatedState);
    }

    public static @Nullable BlockState retainExistingSurfaceOrNull(
            Holder<Biome> publicBiome,
            BlockState generatedState
    ) {
        Family family = classifyOrNull(publicBiome);
        // Example: a desert holder with a sandstone state returns that state; the same holder with
        // stone, or an unlisted holder with any state, returns null.
        return family != null && family.accepts(generatedState) ? generatedState : null;
    }

    /**
     * Keys are tested in enum order and the first match wins; a null holder or one matching none
     * of the five keys yields null.
     */
    private static @Nullable Family classifyOrNull(Holder<Biome> publicBiome) {
        if (publicBiome == null) {
            return null;
        }
        if (publicBiome.is(DtcBiomeKeys.PINE_FOREST)) {
            return Family.PINE_FOREST;
        }
        if (publicBiome.is(DtcBiomeKeys.BURNT_FOREST)) {
            return Family.BURNT_FOREST;
        }
        if (publicBiome.is(DtcBiomeKeys.DESERT)) {
            return Family.DESERT;
        }
        if (publicBiome.is(DtcBiomeKeys.SNOW)) {
            return Family.SNOW;
        }
        if (publicBiome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return Family.RADIOACTIVE_WASTELAND;
        }
        return null;
    }
}

package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

/**
 * Bounded terrain queries for city placement and materialization. Every
 * specialised sample defaults to a more general one, ending at {@link #sample}.
 */
public interface TerrainOracle {
    /**
     * This is the only abstract method. Every other sample default leads back here.
     */
    ColumnSample sample(int blockX, int blockZ);

    /** Validated planning-envelope sample; defaults to the full surface sample. */
    default ColumnSample interiorSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Transition-ring sample; defaults to the envelope sample. */
    default ColumnSample transitionSample(int blockX, int blockZ) {
        // The chain is transition, then envelope, then sample. Overriding envelopeSample therefore
        // also changes transition results.
        return envelopeSample(blockX, blockZ);
    }

    /** Spawn-area sample; defaults to the full surface sample. */
    default ColumnSample spawnSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Base-Y probe; defaults to the layout probe sample. */
    default ColumnSample baseYSample(int blockX, int blockZ) {
        // The chain is baseY, then layoutProbe, then coarse, then sample. Overriding coarseSample
        // also changes layout, base-Y, hydrology probes and biomeSample.
        return layoutProbeSample(blockX, blockZ);
    }

    /** Hydrology sample; defaults to the full surface sample. */
    default ColumnSample waterSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Deepest confirmed water floor; empty means no claim. */
    default OptionalInt waterFloorY(int blockX, int blockZ, int maximumDepth) {
        // Empty means no claim, not that the column is dry.
        return OptionalInt.empty();
    }

    /** Whether {@link #waterFloorY} can return a generator-backed proof. */
    default boolean supportsGeneratorWaterFloorProof() {
        // False matches the default waterFloorY, which never returns a value.
        return false;
    }

    /** Attribution hook for a full envelope scan; no-op by default. */
    default void noteFullEnvelopeScan() {
    }

    /** Validated-envelope sample; defaults to the full surface sample. */
    default ColumnSample envelopeSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Coarse generator sample; defaults to the full surface sample. */
    default ColumnSample coarseSample(int blockX, int blockZ) {
        return sample(blockX, blockZ);
    }

    /** Cheap layout probe; defaults to the coarse sample. */
    default ColumnSample layoutProbeSample(int blockX, int blockZ) {
        return coarseSample(blockX, blockZ);
    }

    /** Per-column hydrology probe; defaults to the layout probe sample. */
    default ColumnSample hydrologyProbeSample(int blockX, int blockZ) {
        return layoutProbeSample(blockX, blockZ);
    }

    /** Minimal surface evidence used by hydrology, derived from the water sample. */
    default SurfaceHydrologySample surfaceHydrologySample(int blockX, int blockZ) {
        // If the water sample reports both water and lava, the SurfaceHydrologySample constructor
        // throws.
        ColumnSample sample = waterSample(blockX, blockZ);
        return new SurfaceHydrologySample(
                sample.surfaceY(),
                sample.water(),
                sample.lava(),
                sample.oceanBiome()
        );
    }

    /** Whether surface-hydrology preflight should be collected incrementally. */
    default boolean prefersIncrementalSurfaceHydrologyPreflight() {
        return false;
    }

    /**
     * Fills three independent long[4] bitsets for one aligned 16x16 tile. Bit
     * index is {@code localZ * 16 + localX}.
     */
    default void fillSurfaceHydrologyFlags16(
            int alignedBlockX,
            int alignedBlockZ,
            long[] surfaceWater,
            long[] surfaceLava,
            long[] oceanBiome
    ) {
        // floorMod keeps negative origins correct: -16 passes and -8 fails. Plain % would give -8
        // % 16 == -8.
        if (Math.floorMod(alignedBlockX, 16) != 0 || Math.floorMod(alignedBlockZ, 16) != 0) {
            throw new IllegalArgumentException("surface-hydrology tile origin must be 16-block aligned");
        }
        // The arrays must be distinct because each flag is OR-ed into its own array. Aliased
        // arrays would merge water, lava and ocean bits.
        if (surfaceWater == null || surfaceWater.length != 4
                || surfaceLava == null || surfaceLava.length != 4
                || oceanBiome == null || oceanBiome.length != 4
                || surfaceWater == surfaceLava || surfaceWater == oceanBiome
                || surfaceLava == oceanBiome) {
            throw new IllegalArgumentException("surface-hydrology tile outputs must be three distinct four-word arrays");
        }
        // Outputs are zeroed first, so callers may reuse the same arrays across tiles.
        Arrays.fill(surfaceWater, 0L);
        Arrays.fill(surfaceLava, 0L);
        Arrays.fill(oceanBiome, 0L);
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                // The index runs 0..255. Word is index >>> 6 and bit is index & 63. For example,
                // localX=5, localZ=3 gives index 53, word 0, bit 53. localX=0, localZ=4 gives
                // index 64, word 1, bit 0.
                int index = localX + localZ * 16;
                long bit = 1L << (index & 63);
                // addExact throws ArithmeticException at the int edge instead of wrapping to a
                // column on the far side.
                SurfaceHydrologySample sample = surfaceHydrologySample(
                        Math.addExact(alignedBlockX, localX),
                        Math.addExact(alignedBlockZ, localZ)
                );
                if (sample.surfaceWater()) {
                    surfaceWater[index >>> 6] |= bit;
                }
                if (sample.surfaceLava()) {
                    surfaceLava[index >>> 6] |= bit;
                }
                if (sample.oceanBiome()) {
                    oceanBiome[index >>> 6] |= bit;
                }
            }
        }
    }

    /** Hydrology probe counters; empty by default. */
    default HydrologyProbeDiagnostics hydrologyProbeDiagnostics() {
        // EMPTY has all counters at zero, so noResamplingGuaranteed is true.
        return HydrologyProbeDiagnostics.EMPTY;
    }

    default int exactSampleStep() {
        return 1;
    }

    default int biomeSampleStep() {
        return 4;
    }

    default int biomeSafetyMarginBlocks() {
        return 16;
    }

    default int cityPlacementVersion() {
        return 1;
    }

    /** Whether an analytic proof certifies a dry, stable transition; false by default. */
    default boolean certifiesDryStableTransition(
            int centerX,
            int centerZ,
            CityFootprint footprint,
            List<Integer> targetSurfaceHeights,
            int validationRadius,
            int maximumCutOrFill
    ) {
        return false;
    }

    /** Analytically derived city base Y, if available; empty by default. */
    default OptionalInt analyticCityBaseY(
            int centerX,
            int centerZ,
            CityFootprint footprint,
            int validationRadius,
            int maximumCutOrFill
    ) {
        return OptionalInt.empty();
    }

    /** Biome check derived from the coarse sample. */
    default BiomeSample biomeSample(int blockX, int blockZ) {
        ColumnSample sample = coarseSample(blockX, blockZ);
        // Ocean is checked before mountain, so a column flagged as both is reported as ocean.
        if (sample.oceanBiome()) {
            return new BiomeSample(
                    false,
                    false,
                    BiomeHazard.OCEAN,
                    "synthetic:ocean"
            );
        }
        if (sample.mountainBiome()) {
            return new BiomeSample(
                    false,
                    false,
                    BiomeHazard.MOUNTAIN,
                    "synthetic:mountain"
            );
        }
        // An open column is always allowed with hazard NONE, and only the preferred flag varies.
        return new BiomeSample(
                true,
                sample.preferredSettlementBiome(),
                BiomeHazard.NONE,
                "synthetic:open"
        );
    }

    /**
     * Biome verdict for one column. A missing hazard becomes
     * {@link BiomeHazard#UNKNOWN_UNLISTED}; an allowed biome carries no hazard.
     */
    record BiomeSample(
            boolean allowed,
            boolean preferred,
            BiomeHazard hazard,
            String biomeId
    ) {
        public BiomeSample {
            // The null hazard is normalised before the allowed check, so allowed with a null
            // hazard throws, because UNKNOWN_UNLISTED is not NONE.
            if (hazard == null) {
                hazard = BiomeHazard.UNKNOWN_UNLISTED;
            }
            if (biomeId == null || biomeId.isBlank()) {
                biomeId = "unregistered:biome";
            }
            if (allowed && hazard != BiomeHazard.NONE) {
                throw new IllegalArgumentException("allowed biome cannot carry hazard " + hazard);
            }
        }

        /** Builds the rejection id for a hit in the transition ring or inside the city. */
        public String rejectionReason(boolean transitionAir) {
            // For example, OCEAN with transitionAir true gives "ocean_biome_in_transition", and
            // with false gives "ocean_biome_inside_city".
            return hazard.id() + (transitionAir
                    ? "_biome_in_transition"
                    : "_biome_inside_city");
        }
    }

    /** Biome hazard categories with stable ids. */
    enum BiomeHazard {
        NONE("none"),
        OCEAN("ocean"),
        BEACH("beach"),
        RIVER("river"),
        SWAMP("swamp"),
        JUNGLE("jungle"),
        TAIGA("taiga"),
        FOREST("forest"),
        MOUNTAIN("mountain"),
        HILL("hill"),
        DENSE_VEGETATION("dense_vegetation"),
        UNSUITABLE("unsuitable"),
        /**
         * The id is "explicitly_denied", not the constant name.
         */
        EXPLICIT_DENY("explicitly_denied"),
        UNKNOWN_UNLISTED("unknown_unlisted");

        private final String id;

        BiomeHazard(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /** Surface evidence for one column; water and lava are mutually exclusive. */
    record SurfaceHydrologySample(
            int surfaceY,
            boolean surfaceWater,
            boolean surfaceLava,
            boolean oceanBiome
    ) {
        public SurfaceHydrologySample {
            if (surfaceWater && surfaceLava) {
                throw new IllegalArgumentException("a surface column cannot be both water and lava");
            }
        }
    }

    /** Non-negative hydrology probe counters. */
    record HydrologyProbeDiagnostics(
            long directColumnProbes,
            long denseTilePromotions,
            long denseTileColumnsFilled,
            long coordinateResamples,
            long cacheEvictions
    ) {
        private static final HydrologyProbeDiagnostics EMPTY =
                new HydrologyProbeDiagnostics(0L, 0L, 0L, 0L, 0L);

        public HydrologyProbeDiagnostics {
            if (directColumnProbes < 0L
                    || denseTilePromotions < 0L
                    || denseTileColumnsFilled < 0L
                    || coordinateResamples < 0L
                    || cacheEvictions < 0L) {
                throw new IllegalArgumentException("negative hydrology probe diagnostics");
            }
        }

        public boolean noResamplingGuaranteed() {
            // Both counters must be zero. Any resample or cache eviction removes the guarantee.
            return coordinateResamples == 0L && cacheEvictions == 0L;
        }
    }

    record ColumnSample(
            int surfaceY,
            boolean water,
            boolean lava,
            boolean stableGroundWithinFive,
            boolean oceanBiome,
            boolean mountainBiome,
            boolean twoBlocksClear,
            boolean preferredSettlementBiome,
            long drySolidDepthMask,
            boolean leafSupport,
            boolean iceSupport
    ) {
        public ColumnSample {
            // Only the low 32 bits may be set. For example, 1L << 32 is rejected, and so is any
            // negative value, because its high bits are set.
            if ((drySolidDepthMask & ~0xffff_ffffL) != 0L) {
                throw new IllegalArgumentException("foundation mask must use only thirty-two depth bits");
            }
        }

        /** Form without leaf or ice support. */
        public ColumnSample(
                int surfaceY,
                boolean water,
                boolean lava,
                boolean stableGroundWithinFive,
                boolean oceanBiome,
                boolean mountainBiome,
                boolean twoBlocksClear,
                boolean preferredSettlementBiome,
                long drySolidDepthMask
        ) {
            this(
                    surfaceY,
                    water,
                    lava,
                    stableGroundWithinFive,
                    oceanBiome,
                    mountainBiome,
                    twoBlocksClear,
                    preferredSettlementBiome,
                    drySolidDepthMask,
                    false,
                    false
            );
        }

        /** Form whose depth mask is full when the ground is stable and empty otherwise. */
        public ColumnSample(
                int surfaceY,
                boolean water,
                boolean lava,
                boolean stableGroundWithinFive,
                boolean oceanBiome,
                boolean mountainBiome,
                boolean twoBlocksClear,
                boolean preferredSettlementBiome
        ) {
            // A stable column gets all 32 depth bits and an unstable one gets none.
            this(
                    surfaceY,
                    water,
                    lava,
                    stableGroundWithinFive,
                    oceanBiome,
                    mountainBiome,
                    twoBlocksClear,
                    preferredSettlementBiome,
                    stableGroundWithinFive ? 0xffff_ffffL : 0L,
                    false,
                    false
            );
        }

        /** Form without a preferred settlement biome. */
        public ColumnSample(
                int surfaceY,
                boolean water,
                boolean lava,
                boolean stableGroundWithinFive,
                boolean oceanBiome,
                boolean mountainBiome,
                boolean twoBlocksClear
        ) {
            this(
                    surfaceY,
                    water,
                    lava,
                    stableGroundWithinFive,
                    oceanBiome,
                    mountainBiome,
                    twoBlocksClear,
                    false,
                    stableGroundWithinFive ? 0xffff_ffffL : 0L,
                    false,
                    false
            );
        }

        /** Form that assumes two clear blocks above the surface. */
        public ColumnSample(
                int surfaceY,
                boolean water,
                boolean lava,
                boolean stableGroundWithinFive,
                boolean oceanBiome,
                boolean mountainBiome
        ) {
            // Defaults are two clear blocks, no preferred biome, no leaf or ice support, and a
            // depth mask that follows stableGroundWithinFive.
            this(
                    surfaceY,
                    water,
                    lava,
                    stableGroundWithinFive,
                    oceanBiome,
                    mountainBiome,
                    true,
                    false,
                    stableGroundWithinFive ? 0xffff_ffffL : 0L,
                    false,
                    false
            );
        }
    }
}

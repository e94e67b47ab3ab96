/*
 * Maps a block position to a land biome by finding the two nearest of a grid of jittered Voronoi
 * sites, one per 5632-block cell anchored at the layout origin. Both sample and sampleDetailed
 * scan the 5x5 cells around the query's home cell and keep the nearest and second-nearest sites,
 * breaking ties by cell order. They then measure the signed distance from the block to the
 * bisector between those two sites. When the sites carry different roles and the block lies within
 * half a hashed per-pair transition width of that bisector, smooth value noise decides whether the
 * secondary role bleeds in. All randomness comes from SplitMix64-style mixing of the layout's
 * topology key, cell indices and world seed, so every result is a pure function of its inputs.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;

/** Samples land biomes from a jittered Voronoi cell layout with deterministic seam ecotones. */
public final class DtcIrregularBiomeSampler {
    /**
     * Site anchors sit at the origin plus the cell index times this spacing on each axis; homeCell
     * and siteCoordinate both depend on it.
     */
    public static final int CELL_SIZE_BLOCKS = 5_632;
    /**
     * Per-pair seam widths fall in 128..300 inclusive, which gives 173 possible values in
     * transitionWidth.
     */
    public static final int MIN_TRANSITION_WIDTH_BLOCKS = 128;
    public static final int MAX_TRANSITION_WIDTH_BLOCKS = 300;

    /** Strict local Voronoi jitter per axis. */
    public static final int MAX_AXIS_SITE_JITTER_BLOCKS = 1_351;
    /**
     * Worst-case diagonal displacement of a site from its anchor, about 1910.6 blocks when both
     * axes take the full 1351.
     */
    public static final double MAX_RADIAL_SITE_JITTER_BLOCKS =
            Math.hypot(MAX_AXIS_SITE_JITTER_BLOCKS, MAX_AXIS_SITE_JITTER_BLOCKS);

    /**
     * The query's home cell plus every cell whose possible site could be closer
     * than the two nearest candidates found in that 5x5 neighborhood.
     */
    public static final int SITE_SEARCH_DIAMETER_CELLS = 5;
    /**
     * With a diameter of 5 this is 2, so the scan covers home-2 through home+2 on each axis.
     */
    private static final int SITE_SEARCH_RADIUS_CELLS =
            SITE_SEARCH_DIAMETER_CELLS / 2;

    /** Upper bound on the squared distance to the second-nearest site. */
    static final long GUARANTEED_SECOND_SITE_MAX_DISTANCE_SQUARED =
            squareExact(6_983L) + squareExact(4_167L);

    /** Lower bound on the squared distance to any site outside the search window. */
    static final long OUTSIDE_SEARCH_MIN_DISTANCE_SQUARED =
            squareExact(12_729L);

    /**
     * These constants are multiplied into cell or grid indices, or xored into seeds, so that each
     * axis and each use feeds mix64 a different input; the products wrap on overflow.
     */
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = 0xC2B2AE3D27D4EB4FL;
    private static final long SITE_GAMMA = 0x165667B19E3779F9L;
    private static final long ROLE_GAMMA = 0xD6E8FEB86659FD93L;
    private static final long TRANSITION_GAMMA = 0xA0761D6478BD642FL;
    /**
     * Cached once; roleForCell indexes 0 through 4, so the enum needs at least five constants.
     */
    private static final DtcLandBiome[] ORDERED_ROLES = DtcLandBiome.values();

    static {
        // Class loading fails unless the second-nearest bound (66,126,178) stays below the
        // outside-window bound (162,027,441), which keeps the 5x5 scan sufficient for finding both
        // nearest sites.
        if (GUARANTEED_SECOND_SITE_MAX_DISTANCE_SQUARED
                >= OUTSIDE_SEARCH_MIN_DISTANCE_SQUARED) {
            throw new ExceptionInInitializerError(
                    "5x5 Voronoi search no longer contains both nearest sites");
        }
    }

    /**
     * Static-only holder with no instances.
     */
    private DtcIrregularBiomeSampler() {
    }

    /**
     * Returns the biome at the given block, mixing in the neighbouring site's
     * biome near seams between sites of different roles.
     */
    public static DtcLandBiome sample(DtcMacroLayout layout, int blockX, int blockZ) {
        Objects.requireNonNull(layout, "macro layout");
        long topologyKey = layout.topologyKey();
        // homeCell rounds to the nearest anchor, so the home cell is the one whose unjittered
        // anchor is closest; the exact arithmetic here throws ArithmeticException rather than
        // wrapping near the limits of long.
        long homeX = homeCell(blockX, layout.originX());
        long homeZ = homeCell(blockZ, layout.originZ());
        long minX = Math.subtractExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxX = Math.addExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long minZ = Math.subtractExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxZ = Math.addExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);

        // Primary and secondary state is kept in locals, and the loop applies the same site
        // formula, ordering and tie rules as site and nearestPair, so sample returns the same
        // biome as the selected field of sampleDetailed.
        boolean hasPrimary = false;
        long primaryCellX = 0L;
        long primaryCellZ = 0L;
        long primarySiteX = 0L;
        long primarySiteZ = 0L;
        DtcLandBiome primaryRole = null;
        double primaryDistance = Double.POSITIVE_INFINITY;
        boolean hasSecondary = false;
        long secondaryCellX = 0L;
        long secondaryCellZ = 0L;
        long secondarySiteX = 0L;
        long secondarySiteZ = 0L;
        DtcLandBiome secondaryRole = null;
        double secondaryDistance = Double.POSITIVE_INFINITY;

        // Cells are visited in ascending x, then ascending z, so on an exact distance tie the
        // earlier, lower-ordered cell already holds the slot and the later one does not displace
        // it.
        for (long cellX = minX; cellX <= maxX; cellX++) {
            for (long cellZ = minZ; cellZ <= maxZ; cellZ++) {
                long offsetX = 0L;
                long offsetZ = 0L;
                // Cell (0,0) is never jittered, so its site sits exactly on the layout origin.
                if ((cellX | cellZ) != 0L) {
                    long siteHash = mix64(topologyKey
                            ^ hashProduct(cellX, X_GAMMA)
                            ^ hashProduct(cellZ, Z_GAMMA)
                            ^ SITE_GAMMA);
                    offsetX = jitterOffset(siteHash);
                    // The z offset comes from a second mix of the same hash, so it does not repeat
                    // the x offset.
                    offsetZ = jitterOffset(mix64(siteHash ^ Z_GAMMA));
                }
                long siteX = siteCoordinate(layout.originX(), cellX, offsetX);
                long siteZ = siteCoordinate(layout.originZ(), cellZ, offsetZ);
                DtcLandBiome role = roleForCell(cellX, cellZ, topologyKey);
                double deltaX = (double) blockX - siteX;
                double deltaZ = (double) blockZ - siteZ;
                // Squared distance is enough for ranking, so no square root is taken.
                double distance = deltaX * deltaX + deltaZ * deltaZ;

                // A candidate becomes primary if it is strictly nearer, or equally near with a
                // smaller cell order; the first candidate always qualifies because primaryDistance
                // starts at infinity.
                boolean primary = distance < primaryDistance
                        || (distance == primaryDistance && (!hasPrimary
                        || compareCell(cellX, cellZ, primaryCellX, primaryCellZ) < 0));
                if (primary) {
                    // The old primary is demoted to secondary; on the first candidate hasPrimary
                    // is still false, so the secondary stays empty.
                    hasSecondary = hasPrimary;
                    secondaryCellX = primaryCellX;
                    secondaryCellZ = primaryCellZ;
                    secondarySiteX = primarySiteX;
                    secondarySiteZ = primarySiteZ;
                    secondaryRole = primaryRole;
                    secondaryDistance = primaryDistance;
                    hasPrimary = true;
                    primaryCellX = cellX;
                    primaryCellZ = cellZ;
                    primarySiteX = siteX;
                    primarySiteZ = siteZ;
                    primaryRole = role;
                    primaryDistance = distance;
                    // Skips the secondary test, because the demoted primary already fills that
                    // slot.
                    continue;
                }
                // A candidate that did not become primary may still beat the current secondary by
                // the same distance-then-order rule.
                boolean secondary = distance < secondaryDistance
                        || (distance == secondaryDistance && (!hasSecondary
                        || compareCell(cellX, cellZ, secondaryCellX, secondaryCellZ) < 0));
                if (secondary) {
                    hasSecondary = true;
                    secondaryCellX = cellX;
                    secondaryCellZ = cellZ;
                    secondarySiteX = siteX;
                    secondarySiteZ = siteZ;
                    secondaryRole = role;
                    secondaryDistance = distance;
                }
            }
        }
        if (!hasPrimary || !hasSecondary) {
            throw new IllegalStateException("Voronoi neighborhood is incomplete");
        }

        // The width depends only on the unordered cell pair, so both sides of a seam use the same
        // value.
        int transitionWidth = transitionWidth(
                primaryCellX, primaryCellZ, secondaryCellX, secondaryCellZ, topologyKey);
        // The distance is positive on the primary's side of the bisector; because the primary is
        // the nearest site, it is zero or more up to rounding.
        double boundaryDistance = signedBisectorDistance(
                primarySiteX, primarySiteZ, secondarySiteX, secondarySiteZ, blockX, blockZ);
        // Neighbours with the same role never blend; for example, a width of 200 blends only while
        // the bisector distance is under 100 blocks.
        boolean ecotone = primaryRole != secondaryRole
                && boundaryDistance < transitionWidth / 2.0D;
        if (!ecotone) {
            return primaryRole;
        }

        // The secondary's share falls linearly from 0.5 at the bisector to 0 at the band edge; for
        // example, width 200 and distance 25 give 0.5 × (1 − 0.25) = 0.375. The max turns slightly
        // negative distances and negative infinity into 0, which gives a threshold of 0.5.
        double secondaryThreshold = 0.5D
                * (1.0D - Math.max(0.0D, boundaryDistance / (transitionWidth / 2.0D)));
        // Comparing coherent noise in [0,1) against the threshold yields a patchy boundary rather
        // than per-block speckle; xoring the world seed with the topology key makes the pattern
        // vary with both.
        double noise = ecotoneNoise(layout.worldSeed() ^ topologyKey, blockX, blockZ);
        return noise < secondaryThreshold ? secondaryRole : primaryRole;
    }

    /** Returns the selected leaf plus the two local sources and their seam. */
    public static Sample sampleDetailed(DtcMacroLayout layout, int blockX, int blockZ) {
        Objects.requireNonNull(layout, "macro layout");
        long topologyKey = layout.topologyKey();
        // Uses the allocating Site path, which picks the same pair as the inlined scan in sample.
        NearestPair nearestPair = nearestPair(layout, topologyKey, blockX, blockZ);
        Site primary = nearestPair.primary();
        Site secondary = nearestPair.secondary();
        int transitionWidth = transitionWidth(primary, secondary, topologyKey);
        double boundaryDistance = signedBisectorDistance(primary, secondary, blockX, blockZ);
        boolean inTransition = primary.role() != secondary.role()
                && boundaryDistance < transitionWidth / 2.0D;

        DtcLandBiome selected = primary.role();
        if (inTransition) {
            double secondaryThreshold = 0.5D
                    * (1.0D - Math.max(0.0D, boundaryDistance / (transitionWidth / 2.0D)));
            double noise = ecotoneNoise(layout.worldSeed() ^ topologyKey, blockX, blockZ);
            if (noise < secondaryThreshold) {
                selected = secondary.role();
            }
        }
        // Both roles and both cell indices are reported even outside a transition, where selected
        // is always the primary role.
        return new Sample(selected, primary.role(), secondary.role(), transitionWidth,
                boundaryDistance, inTransition, primary.cellX(), primary.cellZ(),
                secondary.cellX(), secondary.cellZ());
    }

    /**
     * Scans the same 5x5 window as sample and returns the nearest site and the runner-up, breaking
     * exact distance ties by cell order.
     */
    private static NearestPair nearestPair(DtcMacroLayout layout, long topologyKey, int x, int z) {
        long homeX = homeCell(x, layout.originX());
        long homeZ = homeCell(z, layout.originZ());
        long minX = Math.subtractExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxX = Math.addExact(homeX, (long) SITE_SEARCH_RADIUS_CELLS);
        long minZ = Math.subtractExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        long maxZ = Math.addExact(homeZ, (long) SITE_SEARCH_RADIUS_CELLS);
        Site primary = null;
        Site secondary = null;
        double primaryDistance = Double.POSITIVE_INFINITY;
        double secondaryDistance = Double.POSITIVE_INFINITY;

        for (long cellX = minX; cellX <= maxX; cellX++) {
            for (long cellZ = minZ; cellZ <= maxZ; cellZ++) {
                Site candidate = site(layout, topologyKey, cellX, cellZ);
                double distance = squaredDistance(candidate, x, z);
                boolean nearerThanPrimary = distance < primaryDistance
                        || (distance == primaryDistance && compareSite(candidate, primary) < 0);
                if (nearerThanPrimary) {
                    // The displaced primary becomes secondary; on the first candidate that value
                    // is null, so the secondary stays empty until a later candidate fills it.
                    secondary = primary;
                    secondaryDistance = primaryDistance;
                    primary = candidate;
                    primaryDistance = distance;
                } else {
                    boolean nearerThanSecondary = distance < secondaryDistance
                            || (distance == secondaryDistance
                                    && compareSite(candidate, secondary) < 0);
                    if (nearerThanSecondary) {
                        secondary = candidate;
                        secondaryDistance = distance;
                    }
                }
            }
        }
        if (primary == null || secondary == null) {
            throw new IllegalStateException("Voronoi neighborhood is incomplete");
        }
        return new NearestPair(primary, secondary);
    }

    /**
     * Builds the deterministic site for a cell: its anchor plus a hashed jitter in [-1351, 1351]
     * per axis (zero for cell (0,0)), with the cell's role attached.
     */
    static Site site(DtcMacroLayout layout, long topologyKey, long cellX, long cellZ) {
        long offsetX = 0L;
        long offsetZ = 0L;
        if ((cellX | cellZ) != 0L) {
            long siteHash = mix64(topologyKey
                    ^ hashProduct(cellX, X_GAMMA)
                    ^ hashProduct(cellZ, Z_GAMMA)
                    ^ SITE_GAMMA);
            offsetX = jitterOffset(siteHash);
            offsetZ = jitterOffset(mix64(siteHash ^ Z_GAMMA));
        }
        long x = siteCoordinate(layout.originX(), cellX, offsetX);
        long z = siteCoordinate(layout.originZ(), cellZ, offsetZ);
        return new Site(cellX, cellZ, x, z, roleForCell(cellX, cellZ, topologyKey));
    }

    /**
     * The role depends only on floorMod(cellX + 2·cellZ, 5) and the topology key; each of the
     * eight surrounding cells shifts that sum by ±1, ±2 or ±3, so neighbours always land in a
     * different residue class.
     */
    private static DtcLandBiome roleForCell(long cellX, long cellZ, long topologyKey) {
        long spatialResidue = Math.floorMod(
                Math.addExact(cellX, Math.multiplyExact(2L, cellZ)), 5L);
        int spatialIndex = (int) spatialResidue;
        if (spatialIndex == 0) {
            return DtcLandBiome.PINE_FOREST;
        }

        // There is one hash per topology key, so the mapping from residue to role is fixed across
        // the whole layout.
        long roleHash = mix64(topologyKey ^ ROLE_GAMMA);
        int rotation = (int) Math.floorMod(roleHash, 4L);
        // A stride of 1 or 3 is coprime with 4, so residues 1..4 map one-to-one onto indices 1..4;
        // for example, rotation 3, stride 3 and residue 2 give 1 + (3 + 3) mod 4 = 3.
        int stride = (roleHash & 1L) == 0L ? 1 : 3;
        int scrambledIndex = 1 + Math.floorMod((spatialIndex - 1) * stride + rotation, 4);
        return ORDERED_ROLES[scrambledIndex];
    }

    /**
     * Orders the pair by compareCell before hashing, so (A,B) and (B,A) give the same width; the
     * result is 128 plus floorMod(hash, 173), which lies in 128..300.
     */
    private static int transitionWidth(Site candidateA, Site candidateB, long topologyKey) {
        boolean aIsLower = compareCell(candidateA.cellX(), candidateA.cellZ(),
                candidateB.cellX(), candidateB.cellZ()) <= 0;
        Site lower = aIsLower ? candidateA : candidateB;
        Site higher = aIsLower ? candidateB : candidateA;
        long pairHash = mix64(topologyKey
                ^ hashProduct(lower.cellX(), X_GAMMA)
                ^ hashProduct(lower.cellZ(), Z_GAMMA)
                ^ hashProduct(higher.cellX(), SITE_GAMMA)
                ^ hashProduct(higher.cellZ(), TRANSITION_GAMMA));
        int spread = MAX_TRANSITION_WIDTH_BLOCKS - MIN_TRANSITION_WIDTH_BLOCKS + 1;
        return MIN_TRANSITION_WIDTH_BLOCKS + (int) Math.floorMod(pairHash, (long) spread);
    }

    /**
     * Performs the same computation on raw cell indices for sample and yields the same width as
     * the Site overload.
     */
    private static int transitionWidth(long firstCellX, long firstCellZ,
            long secondCellX, long secondCellZ, long topologyKey) {
        boolean firstIsLower = compareCell(firstCellX, firstCellZ,
                secondCellX, secondCellZ) <= 0;
        long lowerX = firstIsLower ? firstCellX : secondCellX;
        long lowerZ = firstIsLower ? firstCellZ : secondCellZ;
        long higherX = firstIsLower ? secondCellX : firstCellX;
        long higherZ = firstIsLower ? secondCellZ : firstCellZ;
        long pairHash = mix64(topologyKey
                ^ hashProduct(lowerX, X_GAMMA)
                ^ hashProduct(lowerZ, Z_GAMMA)
                ^ hashProduct(higherX, SITE_GAMMA)
                ^ hashProduct(higherZ, TRANSITION_GAMMA));
        int spread = MAX_TRANSITION_WIDTH_BLOCKS - MIN_TRANSITION_WIDTH_BLOCKS + 1;
        return MIN_TRANSITION_WIDTH_BLOCKS + (int) Math.floorMod(pairHash, (long) spread);
    }

    private static double signedBisectorDistance(Site primary, Site secondary, double x, double z) {
        return signedBisectorDistance(primary.x(), primary.z(), secondary.x(), secondary.z(), x, z);
    }

    /**
     * Returns (d₂² − d₁²) / (2·|s₂ − s₁|), the signed distance from the point to the perpendicular
     * bisector of the two sites, positive toward the primary. For example, with sites at x=0 and
     * x=100 and the point at x=30, (4900 − 900) / 200 = 20, which is 20 blocks from the midpoint
     * at 50.
     */
    private static double signedBisectorDistance(long primaryX, long primaryZ,
            long secondaryX, long secondaryZ, double x, double z) {
        double siteDistance = Math.hypot((double) secondaryX - primaryX,
                (double) secondaryZ - primaryZ);
        // Coincident sites have no bisector; negative infinity makes any pair with differing roles
        // count as inside the band, with a threshold of 0.5.
        if (siteDistance == 0.0D) {
            return Double.NEGATIVE_INFINITY;
        }
        double primaryDeltaX = x - primaryX;
        double primaryDeltaZ = z - primaryZ;
        double secondaryDeltaX = x - secondaryX;
        double secondaryDeltaZ = z - secondaryZ;
        double primarySquared = primaryDeltaX * primaryDeltaX + primaryDeltaZ * primaryDeltaZ;
        double secondarySquared = secondaryDeltaX * secondaryDeltaX
                + secondaryDeltaZ * secondaryDeltaZ;
        return (secondarySquared - primarySquared) / (2.0D * siteDistance);
    }

    private static double squaredDistance(Site site, double x, double z) {
        double deltaX = x - site.x();
        double deltaZ = z - site.z();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Blends a 64-block and a 29-block value noise with weights 0.68 and 0.32, which sum to one,
     * so the result stays in [0,1).
     */
    private static double ecotoneNoise(long randomSeed, int x, int z) {
        double broadNoise = valueNoise(randomSeed ^ TRANSITION_GAMMA, x, z, 64);
        double localNoise = valueNoise(randomSeed ^ SITE_GAMMA, x, z, 29);
        return broadNoise * 0.68D + localNoise * 0.32D;
    }

    /**
     * Bilinear value noise with smoothstep fades between lattice hashes; floorDiv and floorMod
     * keep negative coordinates continuous, so for example x = −1 with cell size 64 gives grid −1
     * and tx = 63/64.
     */
    private static double valueNoise(long seed, int x, int z, int cellSize) {
        long gridX = Math.floorDiv((long) x, (long) cellSize);
        long gridZ = Math.floorDiv((long) z, (long) cellSize);
        double tx = (double) Math.floorMod((long) x, (long) cellSize) / (double) cellSize;
        double tz = (double) Math.floorMod((long) z, (long) cellSize) / (double) cellSize;
        double fadeX = tx * tx * (3.0D - 2.0D * tx);
        double fadeZ = tz * tz * (3.0D - 2.0D * tz);
        double v00 = unitHash(seed, gridX, gridZ);
        double v10 = unitHash(seed, gridX + 1L, gridZ);
        double v01 = unitHash(seed, gridX, gridZ + 1L);
        double v11 = unitHash(seed, gridX + 1L, gridZ + 1L);
        double top = v00 + (v10 - v00) * fadeX;
        double bottom = v01 + (v11 - v01) * fadeX;
        return top + (bottom - top) * fadeZ;
    }

    /**
     * Keeps the top 53 bits of the mixed hash and scales them by 2⁻⁵³, giving a double in [0,1).
     */
    private static double unitHash(long seed, long gridX, long gridZ) {
        long hash = mix64(seed ^ hashProduct(gridX, X_GAMMA) ^ hashProduct(gridZ, Z_GAMMA));
        return (hash >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Maps the hash to one of 2703 offsets in [-1351, 1351] before the multiple-of-16 adjustment.
     */
    static long jitterOffset(long siteHash) {
        long range = (long) MAX_AXIS_SITE_JITTER_BLOCKS * 2L + 1L;
        long offset = Math.floorMod(siteHash, range) - (long) MAX_AXIS_SITE_JITTER_BLOCKS;
        return avoidChunkAlignedOffset(offset);
    }

    /**
     * Moves a multiple of 16 by one block (0 becomes 1, and −1344 becomes −1343), so a jittered
     * offset is never a multiple of 16.
     */
    private static long avoidChunkAlignedOffset(long offset) {
        if (Math.floorMod(offset, 16L) != 0L) {
            return offset;
        }
        return offset < MAX_AXIS_SITE_JITTER_BLOCKS ? offset + 1L : offset - 1L;
    }

    /**
     * A null current ranks last, so any candidate beats an empty slot.
     */
    private static int compareSite(Site candidate, Site current) {
        if (current == null) {
            return -1;
        }
        return compareCell(candidate.cellX(), candidate.cellZ(),
                current.cellX(), current.cellZ());
    }

    /**
     * Lexicographic order on x, then z; it decides every distance tie and the pair order used for
     * widths.
     */
    static int compareCell(long firstCellX, long firstCellZ, long secondCellX, long secondCellZ) {
        int xComparison = Long.compare(firstCellX, secondCellX);
        if (xComparison != 0) {
            return xComparison;
        }
        return Long.compare(firstCellZ, secondCellZ);
    }

    /**
     * The SplitMix64 finalizer: xor-shifts and two odd multiplies spread every input bit across
     * the output.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = hashProduct(mixed ^ (mixed >>> 30), 0xBF58476D1CE4E5B9L);
        mixed = hashProduct(mixed ^ (mixed >>> 27), 0x94D049BB133111EBL);
        return mixed ^ (mixed >>> 31);
    }

    /**
     * A plain long multiply that wraps on overflow, unlike the exact arithmetic used for
     * coordinates.
     */
    static long hashProduct(long value, long gamma) {
        return value * gamma;
    }

    /**
     * Exact arithmetic throws ArithmeticException rather than wrapping for extreme cells.
     */
    static long siteCoordinate(int origin, long cell, long offset) {
        long cellOffset = Math.multiplyExact(cell, (long) CELL_SIZE_BLOCKS);
        long anchored = Math.addExact((long) origin, cellOffset);
        return Math.addExact(anchored, offset);
    }

    /**
     * Rounds to the nearest anchor with halves going up: with origin 0, coordinate 2815 gives cell
     * 0 and 2816 gives cell 1, while −2816 gives cell 0 and −2817 gives cell −1.
     */
    static long homeCell(int coordinate, int origin) {
        long relative = Math.subtractExact((long) coordinate, (long) origin);
        return Math.floorDiv(
                Math.addExact(relative, (long) CELL_SIZE_BLOCKS / 2L),
                (long) CELL_SIZE_BLOCKS);
    }

    /**
     * Throws on overflow; it computes the static distance bounds.
     */
    private static long squareExact(long value) {
        return Math.multiplyExact(value, value);
    }

    /**
     * The full result of sampleDetailed: the chosen biome, both source roles, the seam width and
     * signed bisector distance, whether blending applied, and both source cells.
     */
    public record Sample(DtcLandBiome selected, DtcLandBiome primary, DtcLandBiome secondary,
            int transitionWidthBlocks, double boundaryDistanceBlocks, boolean inTransition,
            long primaryCellX, long primaryCellZ, long secondaryCellX, long secondaryCellZ) {
    }

    /**
     * One Voronoi site, holding its cell indices, its jittered block position and its role.
     */
    record Site(long cellX, long cellZ, long x, long z, DtcLandBiome role) {
    }

    /**
     * The nearest site and the runner-up from one scan.
     */
    private record NearestPair(Site primary, Site secondary) {
    }
}

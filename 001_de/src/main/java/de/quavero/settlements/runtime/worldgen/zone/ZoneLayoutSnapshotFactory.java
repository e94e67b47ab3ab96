/*
 * Derives zone layouts deterministically from a world seed, a canonical 64-character progression
 * hash and a layout version. parameters folds the hash into a seed, mixes it with the world seed
 * and version, and draws a chunk-aligned origin, four cumulative ring radii, a noise amplitude and
 * a non-zero noise salt; LayoutParameters checks the result. create wraps those parameters, plus
 * anchors from a TraderAnchorProvider that receives the same parameters, into a
 * ZoneLayoutSnapshot. Version 3 skips this path and builds the snapshot from a ZoneTopologyV3 with
 * an empty boundary list.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Derives deterministic per-world zone layouts from a world seed and a progression hash. */
public final class ZoneLayoutSnapshotFactory {

    /** Layout without atomic five-city placement. */
    public static final int LEGACY_LAYOUT_VERSION = 1;
    /** Layout with atomic five-city placement. */
    public static final int CURRENT_LAYOUT_VERSION = 2;
    /** Shared-ring layout backed by a topology; its ring boundary list is empty. */
    public static final int SHARED_RING_LAYOUT_VERSION = 3;
    /**
     * Together with the variation below, the amplitude falls between 256 and 320 blocks, which
     * stays under the smallest minimum ring width of 1,400 as LayoutParameters requires.
     */
    public static final int NOISE_AMPLITUDE_MINIMUM_BLOCKS = 256;
    public static final int NOISE_AMPLITUDE_VARIATION_BLOCKS = 64;
    /**
     * Origins fall between -32 and 32 chunks on each axis, which is -512 to 512 blocks.
     */
    public static final int ORIGIN_CHUNK_RADIUS = 32;

    /**
     * Each entry is added to a running radius, so the outer radius of ring N is the sum of widths
     * 0 to N. With zero variation the radii are 1500, 4200, 6900 and 9600.
     */
    private static final int[] BASE_RING_WIDTHS = {1500, 2_700, 2_700, 2_700};
    private static final int[] MINIMUM_RING_WIDTHS = {1_400, 2_600, 2_600, 2_600};
    /**
     * Each ring's width grows by 0 to 4 steps of 16 blocks, so by 0 to 64 blocks.
     */
    private static final int WIDTH_VARIATION_STEPS = 5;
    private static final int WIDTH_VARIATION_STEP_BLOCKS = 16;

    /**
     * Each salt is XORed into the layout seed before mixing, so origin X, origin Z, widths, noise
     * and amplitude each come from a separate stream of the same seed.
     */
    private static final long ORIGIN_X_SALT = 0x243F6A8885A308D3L;
    private static final long ORIGIN_Z_SALT = 0x13198A2E03707344L;
    private static final long WIDTH_SALT = 0xA4093822299F31D0L;
    private static final long NOISE_SALT = 0x82EFA98EC4E6C89L;
    private static final long AMPLITUDE_SALT = 0x452821E638D01377L;

    private ZoneLayoutSnapshotFactory() {}

    /**
     * Defaults to CURRENT_LAYOUT_VERSION (2).
     */
    public static LayoutParameters parameters(long worldSeed, String progressionHash) {
        return parameters(worldSeed, progressionHash, CURRENT_LAYOUT_VERSION);
    }

    /**
     * Derives reproducible parameters for a supported, non-shared-ring layout version. The noise
     * amplitude stays below the smallest minimum ring width.
     */
    public static LayoutParameters parameters(long worldSeed, String progressionHash, int layoutVersion) {
        if (!isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException(
                    "unsupported zone layout version " + layoutVersion);
        }
        // Version 3 passes the support check but is turned away here, because its layout comes
        // from a topology.
        if (layoutVersion == SHARED_RING_LAYOUT_VERSION) {
            throw new IllegalArgumentException(
                    "shared-ring layouts must be created through createSharedRing");
        }
        String canonicalProgressionHash = canonicalProgressionHash(progressionHash);
        long definitionSeed = progressionHashSeed(canonicalProgressionHash);
        // The version is multiplied by a constant before the XOR, so versions 1 and 2 yield
        // different layouts for the same seed and hash.
        long layoutSeed = MacroZoneSampler.mix64(
                worldSeed ^ definitionSeed ^ (long) layoutVersion * -3_335_678_366_873_096_957L);
        int originX = chunkAlignedOrigin(layoutSeed ^ ORIGIN_X_SALT);
        int originZ = chunkAlignedOrigin(layoutSeed ^ ORIGIN_Z_SALT);
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(originX, originZ);

        int radius = 0;
        ZoneLayoutSnapshot.RingBoundary[] rings = new ZoneLayoutSnapshot.RingBoundary[4];
        long widthSeed = layoutSeed ^ WIDTH_SALT;
        MacroZone[] zones = {MacroZone.START_FOREST, MacroZone.BURNT_FOREST, MacroZone.DESERT, MacroZone.SNOW};
        for (int index = 0; index < rings.length; index++) {
            // Offsetting the width seed by a multiple of the index gives each ring its own mixed
            // value.
            long mixed = MacroZoneSampler.mix64(widthSeed + (long) index * -7_046_029_254_386_353_131L);
            // floorMod keeps the step in 0..4 even when the truncated int is negative.
            int variation = Math.floorMod((int) mixed, WIDTH_VARIATION_STEPS) * WIDTH_VARIATION_STEP_BLOCKS;
            // addExact throws on overflow rather than wrapping. Example with variations 0, 16, 32
            // and 64: radii 1500, 4216, 6948, 9712.
            radius = Math.addExact(radius, BASE_RING_WIDTHS[index] + variation);
            rings[index] = new ZoneLayoutSnapshot.RingBoundary(zones[index], radius, MINIMUM_RING_WIDTHS[index]);
        }
        int amplitude = NOISE_AMPLITUDE_MINIMUM_BLOCKS
                + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ AMPLITUDE_SALT),
                        NOISE_AMPLITUDE_VARIATION_BLOCKS + 1);
        long noiseSalt = MacroZoneSampler.mix64(layoutSeed ^ NOISE_SALT);
        // LayoutParameters rejects a zero salt, so a mixed value of zero is replaced by the fixed
        // NOISE_SALT.
        if (noiseSalt == 0L) {
            noiseSalt = NOISE_SALT;
        }

        return new LayoutParameters(layoutVersion, origin, List.of(rings), noiseSalt, amplitude, canonicalProgressionHash);
    }

    /**
     * Always stamps the current schema version and no shared topology. The anchors are checked
     * only by the snapshot constructor.
     */
    public static ZoneLayoutSnapshot create(
            LayoutParameters parameters,
            List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors) {
        Objects.requireNonNull(parameters, "zone layout parameters");
        return new ZoneLayoutSnapshot(
                ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION,
                parameters.layoutVersion(),
                parameters.origin(),
                parameters.ringBoundaries(),
                parameters.noiseSalt(),
                parameters.noiseAmplitudeBlocks(),
                traderAnchors,
                parameters.progressionHash());
    }

    public static ZoneLayoutSnapshot create(
            long worldSeed,
            String progressionHash,
            TraderAnchorProvider traderAnchorProvider) {
        return create(worldSeed, progressionHash, CURRENT_LAYOUT_VERSION, traderAnchorProvider);
    }

    public static ZoneLayoutSnapshot create(
            long worldSeed,
            String progressionHash,
            int layoutVersion,
            TraderAnchorProvider traderAnchorProvider) {
        Objects.requireNonNull(traderAnchorProvider, "trader anchor provider");
        LayoutParameters parameters = parameters(worldSeed, progressionHash, layoutVersion);
        // Parameters are derived first so that the provider can place anchors relative to the
        // derived origin and radii.
        return create(parameters, traderAnchorProvider.anchors(parameters));
    }

    /** Builds a v3 shared-topology layout; the retained boundary list is intentionally empty. */
    public static ZoneLayoutSnapshot createSharedRing(long worldSeed, String progressionHash) {
        ZoneTopologyV3 topology = ZoneTopologyV3Factory.create(worldSeed, progressionHash);
        return fromSharedTopology(topology);
    }

    /**
     * Maps the topology's boundary salt and boundary noise amplitude onto the snapshot's noise
     * fields, and its progression anchors onto the trader anchors.
     */
    public static ZoneLayoutSnapshot fromSharedTopology(ZoneTopologyV3 topology) {
        Objects.requireNonNull(topology, "shared-ring topology");
        return new ZoneLayoutSnapshot(
                ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION,
                SHARED_RING_LAYOUT_VERSION,
                topology.origin(),
                List.of(),
                topology.boundarySalt(),
                topology.boundaryNoiseAmplitudeBlocks(),
                topology.progressionAnchors(),
                topology.progressionHash(),
                Optional.of(topology));
    }

    /**
     * Example: a floorMod result of 0 gives -32 chunks, which is -512 blocks, and 64 gives 32
     * chunks, which is 512 blocks.
     */
    private static int chunkAlignedOrigin(long seed) {
        int chunks = Math.floorMod((int) MacroZoneSampler.mix64(seed), (ORIGIN_CHUNK_RADIUS * 2) + 1)
                - ORIGIN_CHUNK_RADIUS;
        return Math.multiplyExact(chunks, 16);
    }

    public static boolean isSupportedLayoutVersion(int layoutVersion) {
        return layoutVersion == LEGACY_LAYOUT_VERSION
                || layoutVersion == CURRENT_LAYOUT_VERSION
                || layoutVersion == SHARED_RING_LAYOUT_VERSION;
    }

    /**
     * True for versions 2 and 3 and false for version 1 or any other value.
     */
    public static boolean usesAtomicFiveCityPlacement(int layoutVersion) {
        return layoutVersion == CURRENT_LAYOUT_VERSION
                || layoutVersion == SHARED_RING_LAYOUT_VERSION;
    }

    /**
     * Accepts only exactly 64 hex digits after trimming and lower-casing. Null is treated as empty
     * and is therefore rejected.
     */
    private static String canonicalProgressionHash(String progressionHash) {
        String canonical = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        if (!canonical.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a SHA-256 value");
        }
        return canonical;
    }

    /**
     * Requires input that has already passed canonicalProgressionHash; a length that is not a
     * multiple of 16 would make substring throw. The four 16-digit chunks are mixed in sequence,
     * so their order affects the seed.
     */
    private static long progressionHashSeed(String progressionHash) {
        long seed = 0x6A09E667F3BCC909L;
        for (int offset = 0; offset < progressionHash.length(); offset += 16) {
            seed = MacroZoneSampler.mix64(
                    seed ^ Long.parseUnsignedLong(progressionHash.substring(offset, offset + 16), 16));
        }
        return seed;
    }

    /**
     * Whether built by parameters or directly, the compact constructor enforces a positive
     * version, exactly values().length - 1 boundaries, a canonical hash and a non-zero salt whose
     * amplitude lies below every ring's minimum width.
     */
    public record LayoutParameters(
            int layoutVersion,
            ZoneLayoutSnapshot.Origin origin,
            List<ZoneLayoutSnapshot.RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            String progressionHash) {

        public LayoutParameters {
            if (layoutVersion < 1) {
                throw new IllegalArgumentException("layout version must be positive");
            }
            origin = Objects.requireNonNull(origin, "zone origin");
            // A null list becomes empty and then fails the size check. List.copyOf throws on null
            // elements and stores an unmodifiable copy.
            ringBoundaries = ringBoundaries == null ? List.of() : List.copyOf(ringBoundaries);
            progressionHash = canonicalProgressionHash(progressionHash);
            if (ringBoundaries.size() != MacroZone.values().length - 1) {
                throw new IllegalArgumentException("layout parameters require four ring boundaries");
            }
            // orElseThrow is reached only after the size check has guaranteed a non-empty list.
            int minimumWidth = ringBoundaries.stream()
                    .mapToInt(ZoneLayoutSnapshot.RingBoundary::minimumWidthBlocks)
                    .min()
                    .orElseThrow();
            if (noiseSalt == 0L || noiseAmplitudeBlocks < 0 || noiseAmplitudeBlocks >= minimumWidth) {
                throw new IllegalArgumentException("invalid layout noise parameters");
            }
        }
    }

    /**
     * Anchors returned by the provider are validated and sorted later by the snapshot constructor.
     */
    @FunctionalInterface
    public interface TraderAnchorProvider {
        List<ZoneLayoutSnapshot.TraderAnchor> anchors(LayoutParameters parameters);
    }
}

/*
 * Derives a fixed-size pilot region of chunks from a world seed and dimension, and binds it with
 * session values into one canonical SHA-256 policy root. issue reads the values from an authority
 * permit, then selectGeometry picks a 2x2 target and its two dilated rings, and canonicalRoot
 * hashes everything in a fixed binary layout. The result is wrapped in an immutable Ready.
 * Geometry answers chunk membership and block-box overlap queries from sorted packed keys. The
 * package-private ForContract methods run the same two computations without a permit.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Pure, fixed-size V10 geometry. The 2x2 chunk target starts at a digest-derived
 * chunk in [-4, 3] on each axis; seed and dimension only move it, never resize it.
 */
public final class V10PilotRegionPolicy {
    /**
     * Written first after the domain in every root encoding, so changing it changes every policy
     * root.
     */
    public static final int FORMAT_VERSION = 1;
    public static final int PILOT_TARGET_SIDE = 2;
    public static final int FEATURES_SOURCE_RADIUS = 1;
    public static final int EFFECT_ENVELOPE_RADIUS = 2;
    /**
     * 2x2 gives 4 targets, dilating by radius 1 gives a (2+2)x(2+2) square of 16, and radius 2
     * gives (2+4)x(2+4) = 36. selectGeometry requires these exact counts, not just upper bounds.
     */
    public static final int HARD_MAX_PILOT_TARGET_CHUNKS = 4;
    public static final int HARD_MAX_FEATURE_SOURCE_CHUNKS = 16;
    public static final int HARD_MAX_EFFECT_ENVELOPE_CHUNKS = 36;
    /**
     * Actual use is far below both caps: work is 4 + 4*9 + 4*25 = 140 units and retained bytes are
     * 256 + 8*(4+16+36) = 704.
     */
    public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576;
    public static final long HARD_MAX_RETAINED_BYTES = 1_048_576;

    /**
     * floorMod by 8 gives 0..7, and subtracting 4 puts each anchor axis in [-4, 3].
     */
    private static final int ANCHOR_SPAN = 8;
    private static final int ANCHOR_OFFSET = 4;
    /**
     * Lowercase namespace:path form, so "minecraft:overworld" passes and an uppercase or
     * colon-less id fails.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Exactly 64 lowercase hex characters. Uppercase or shorter text is rejected.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Both domain strings are hashed as prefixes, so the anchor digest and the root digest come
     * from inputs with different leading text.
     */
    private static final String ROOT_DOMAIN =
            "DTC-V10-PILOT-FEATURE-SOURCE-POLICY";
    private static final String ANCHOR_DOMAIN = "DTC-V10-PILOT-ANCHOR-V1";

    /** Engine/API surface consumed by this policy. */
    public static final String ENGINE_CONTRACT = String.join("\n",
            "minecraft=26.1.2",
            "neoforge=26.1.2.98",
            "chunk_pyramid_source=6809cf3858e2c97120b44bf6f4ae36d85e5365a1d99e3a328afdf161a74e2f48",
            "chunk_status_tasks_source=9b87106c331cb2b794af4a7f51cf33774a720e9cc8ee5bfe39dfb2b4c1439377",
            "chunk_generator_source=9119e9293b106d73c1b5d5adbbf43c5fd554672a2b02aeec626e1b0bdc8b52a2",
            "world_gen_region_source=f28dedf1e22f05551a443b88f0f0d5c1083195c04e1c5ee81aa352937f48bd5e",
            "chunk_access_source=77fa9d5db053316b7fb9ea1659c6953388e5b36697d6428098f18297cc60dfe3",
            "structure_start_source=fd0dbf90fcdb0accdc17cb83ca917cc14db7163aa626fabde4d00b8bfa8f74a9",
            "features_write_radius=1",
            "hook=ChunkGenerator.applyBiomeDecoration",
            "structure_filter=ChunkGenerator.createStructures.after-super-before-publish");
    public static final String ENGINE_CONTRACT_ROOT = Hashing.sha256(ENGINE_CONTRACT.getBytes(StandardCharsets.UTF_8));

    private V10PilotRegionPolicy() {
    }

    /**
     * Any invalid value from the permit throws IllegalArgumentException from selectGeometry or
     * canonicalRoot before a Ready is built. Geometry is computed first because the root covers
     * its coordinates.
     */
    public static Ready issue(V10PilotRegionAuthority.Issuance permit) {
        Objects.requireNonNull(permit, "V10 pilot issuance permit");
        V10PilotRegionAuthority.IssuanceValues values = permit.consumeForPolicy();
        Geometry geometry = selectGeometry(values.worldSeed(), values.dimensionId());
        String root = canonicalRoot(
                values.worldSeed(), values.dimensionId(), values.generatorDescriptorRoot(),
                values.loadGeneration(), values.reloadAttemptOrdinal(), values.generationRoot(),
                values.packLockRoot(), geometry);
        return new Ready(
                values.worldSeed(), values.dimensionId(), values.generatorDescriptorRoot(),
                values.loadGeneration(), values.reloadAttemptOrdinal(), values.generationRoot(),
                values.packLockRoot(), root, geometry, values.activeGeneration());
    }

    /**
     * Package-private path to the same geometry computation that issue uses, taking raw values
     * instead of a permit.
     */
    static Geometry selectGeometryForContract(long worldSeed, String dimensionId) {
        return selectGeometry(worldSeed, dimensionId);
    }

    /**
     * Package-private path to the same root computation, so the root can be recomputed from raw
     * values and a geometry.
     */
    static String canonicalRootForContract(
            long worldSeed,
            String dimensionId,
            String generatorDescriptorRoot,
            long loadGeneration,
            long reloadAttemptOrdinal,
            String generationRoot,
            String packLockRoot,
            Geometry geometry) {
        return canonicalRoot(
                worldSeed, dimensionId, generatorDescriptorRoot, loadGeneration,
                reloadAttemptOrdinal, generationRoot, packLockRoot, geometry);
    }

    /**
     * The digest input is domain, NUL, decimal seed, NUL and dimension id. The same seed and
     * dimension always give the same anchor.
     */
    private static Geometry selectGeometry(long worldSeed, String dimensionId) {
        requireResourceId(dimensionId, "dimension");
        byte[] anchorDigest = digest((ANCHOR_DOMAIN + "\0" + worldSeed + "\0" + dimensionId)
                .getBytes(StandardCharsets.UTF_8));
        ByteBuffer anchor = ByteBuffer.wrap(anchorDigest);
        // getInt reads the digest's first four bytes big-endian for X and the next four for Z. For
        // example, an int of -13 gives floorMod(-13, 8) = 3, and 3 - 4 = -1. Plain % would give -5
        // and push the anchor below -4.
        int anchorX = Math.floorMod(anchor.getInt(), ANCHOR_SPAN) - ANCHOR_OFFSET;
        int anchorZ = Math.floorMod(anchor.getInt(), ANCHOR_SPAN) - ANCHOR_OFFSET;
        // For example, an anchor of (-1, 2) gives targets (-1,2), (-1,3), (0,2), (0,3).
        List<ChunkCoordinate> pilot = rectangle(anchorX, anchorZ, PILOT_TARGET_SIDE, PILOT_TARGET_SIDE);
        List<ChunkCoordinate> sources = dilate(pilot, FEATURES_SOURCE_RADIUS);
        List<ChunkCoordinate> envelope = dilate(pilot, EFFECT_ENVELOPE_RADIUS);
        // Passes for the current side and radii. Changing either without updating the HARD_MAX
        // counts makes every call throw.
        if (pilot.size() != HARD_MAX_PILOT_TARGET_CHUNKS
                || sources.size() != HARD_MAX_FEATURE_SOURCE_CHUNKS
                || envelope.size() != HARD_MAX_EFFECT_ENVELOPE_CHUNKS) {
            throw new IllegalStateException("V10 fixed pilot geometry cardinality drift");
        }
        // Models one unit per target plus one per cell of each target's two dilation squares: 4 +
        // 4*9 + 4*25 = 140.
        long work = Math.addExact(pilot.size(), Math.addExact(
                Math.multiplyExact(pilot.size(), squareDiameter(FEATURES_SOURCE_RADIUS)),
                Math.multiplyExact(pilot.size(), squareDiameter(EFFECT_ENVELOPE_RADIUS))));
        // A 256-byte base plus 8 bytes per listed coordinate: 256 + 8*56 = 704.
        long retained = Math.addExact(256L, Math.multiplyExact(
                8L, (long) pilot.size() + sources.size() + envelope.size()));
        if (work > HARD_MAX_LOGICAL_WORK_UNITS || retained > HARD_MAX_RETAINED_BYTES) {
            throw new IllegalStateException("V10 fixed pilot geometry exceeds hard caps");
        }
        return new Geometry(pilot, sources, envelope, work, retained);
    }

    /**
     * Side of the square covered by a radius, squared: radius 1 gives 3*3 = 9 and radius 2 gives
     * 5*5 = 25.
     */
    private static int squareDiameter(int radius) {
        int diameter = Math.addExact(Math.multiplyExact(radius, 2), 1);
        return Math.multiplyExact(diameter, diameter);
    }

    /**
     * Returns an immutable list in ChunkCoordinate's x-then-z order. That order fixes the hashed
     * encoding and lets Geometry read X bounds from the ends.
     */
    private static List<ChunkCoordinate> rectangle(int minX, int minZ, int width, int depth) {
        ArrayList<ChunkCoordinate> result = new ArrayList<>(Math.multiplyExact(width, depth));
        for (int x = minX; x < Math.addExact(minX, width); x++) {
            for (int z = minZ; z < Math.addExact(minZ, depth); z++) {
                result.add(new ChunkCoordinate(x, z));
            }
        }
        result.sort(Comparator.naturalOrder());
        return List.copyOf(result);
    }

    /**
     * Adds every offset within a square of the given radius around each input chunk, then removes
     * overlaps. For the 2x2 target with radius 1, 4*9 = 36 candidates collapse to 16 distinct
     * chunks.
     */
    private static List<ChunkCoordinate> dilate(List<ChunkCoordinate> source, int radius) {
        ArrayList<ChunkCoordinate> expanded = new ArrayList<>(Math.multiplyExact(source.size(), squareDiameter(radius)));
        for (ChunkCoordinate coordinate : source) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    expanded.add(new ChunkCoordinate(Math.addExact(coordinate.x(), dx),
                            Math.addExact(coordinate.z(), dz)));
                }
            }
        }
        // Sorting puts equal coordinates next to each other, so one pass that skips a repeat of
        // the previous element removes all duplicates.
        expanded.sort(Comparator.naturalOrder());
        ArrayList<ChunkCoordinate> unique = new ArrayList<>(expanded.size());
        // Starts as null, so the first coordinate is always kept because equals(null) is false.
        ChunkCoordinate previous = null;
        for (ChunkCoordinate coordinate : expanded) {
            if (!coordinate.equals(previous)) {
                unique.add(coordinate);
            }
            previous = coordinate;
        }
        return List.copyOf(unique);
    }

    /**
     * Validates every input, then writes a fixed sequence: strings with a byte-length prefix and
     * coordinate lists with a count prefix, so field boundaries cannot blur between inputs. The
     * field order is part of the result, and reordering any write changes every root. Returns the
     * SHA-256 as lowercase hex.
     */
    private static String canonicalRoot(
            long worldSeed,
            String dimensionId,
            String generatorDescriptorRoot,
            long loadGeneration,
            long reloadAttemptOrdinal,
            String generationRoot,
            String packLockRoot,
            Geometry geometry
    ) {
        requireResourceId(dimensionId, "dimension");
        requireSha256(generatorDescriptorRoot, "generator descriptor root");
        // Zero and negative generation or ordinal values are rejected.
        requirePositive(loadGeneration, "load generation");
        requirePositive(reloadAttemptOrdinal, "reload attempt ordinal");
        requireSha256(generationRoot, "generation root");
        requireSha256(packLockRoot, "pack-lock root");
        Objects.requireNonNull(geometry, "pilot geometry");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                writeText(out, ROOT_DOMAIN);
                out.writeInt(FORMAT_VERSION);
                writeText(out, CityWorldV10Versions.GENERATOR_ID);
                out.writeInt(CityWorldV10Versions.GENERATOR_VERSION);
                writeText(out, CityWorldV10Versions.PRESET_ID);
                writeText(out, CityWorldV10Versions.SEMANTIC_ROOT);
                writeText(out, generatorDescriptorRoot);
                out.writeInt(CityWorldV10Versions.PILOT_POLICY_VERSION);
                writeText(out, ENGINE_CONTRACT_ROOT);
                out.writeInt(FEATURES_SOURCE_RADIUS);
                out.writeInt(EFFECT_ENVELOPE_RADIUS);
                out.writeInt(HARD_MAX_PILOT_TARGET_CHUNKS);
                out.writeInt(HARD_MAX_FEATURE_SOURCE_CHUNKS);
                out.writeInt(HARD_MAX_EFFECT_ENVELOPE_CHUNKS);
                out.writeLong(HARD_MAX_LOGICAL_WORK_UNITS);
                out.writeLong(HARD_MAX_RETAINED_BYTES);
                out.writeLong(worldSeed);
                writeText(out, dimensionId);
                out.writeLong(loadGeneration);
                out.writeLong(reloadAttemptOrdinal);
                writeText(out, generationRoot);
                writeText(out, packLockRoot);
                writeCoordinates(out, geometry.pilotTargets());
                writeCoordinates(out, geometry.featureSources());
                writeCoordinates(out, geometry.effectEnvelope());
            }
            // Runs after try-with-resources has closed the stream, so every written byte is in the
            // buffer before it is hashed.
            return HEX.formatHex(digest(bytes.toByteArray()));
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory V10 policy encoding failed", impossible);
        }
    }

    /**
     * Writes the count, then each x and z as big-endian ints in list order.
     */
    private static void writeCoordinates(DataOutputStream out, List<ChunkCoordinate> coordinates) throws IOException {
        out.writeInt(coordinates.size());
        for (ChunkCoordinate coordinate : coordinates) {
            out.writeInt(coordinate.x());
            out.writeInt(coordinate.z());
        }
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count, so non-ASCII text is framed
     * correctly.
     */
    private static void writeText(DataOutputStream out, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    /**
     * Gets a fresh MessageDigest on each call, so concurrent callers share no digest state.
     */
    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static String requireResourceId(String value, String field) {
        if (value == null || !RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " must be a canonical resource id");
        }
        return value;
    }

    private static String requireSha256(String value, String field) {
        if (value == null || !SHA_256.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " must be lowercase SHA-256");
        }
        return value;
    }

    private static long requirePositive(long value, String field) {
        if (value < 1L) {
            throw new IllegalArgumentException(field + " must be positive");
        }
        return value;
    }

    /**
     * Orders by x, then z. dilate uses this for duplicate removal and Geometry uses it for its X
     * bounds.
     */
    public record ChunkCoordinate(int x, int z) implements Comparable<ChunkCoordinate> {
        @Override
        public int compareTo(ChunkCoordinate other) {
            int xOrder = Integer.compare(this.x, other.x);
            return xOrder != 0 ? xOrder : Integer.compare(this.z, other.z);
        }
    }

    /**
     * Immutable region description. The lists keep coordinate order, and separate packed-key
     * arrays support binary-search membership tests.
     */
    public static final class Geometry {
        private final List<ChunkCoordinate> pilotTargets;
        private final List<ChunkCoordinate> featureSources;
        private final List<ChunkCoordinate> effectEnvelope;
        private final long[] featureSourceKeys;
        private final long[] effectEnvelopeKeys;
        private final long logicalWorkUnits;
        private final long modeledRetainedBytes;

        private Geometry(List<ChunkCoordinate> pilotTargets, List<ChunkCoordinate> featureSources,
                List<ChunkCoordinate> effectEnvelope, long logicalWorkUnits, long modeledRetainedBytes) {
            this.pilotTargets = List.copyOf(pilotTargets);
            this.featureSources = List.copyOf(featureSources);
            this.effectEnvelope = List.copyOf(effectEnvelope);
            // Keys are sorted separately because pack keeps z as its unsigned low half. For x = 0,
            // z = -1 packs to 0xFFFFFFFF, which sorts after z = 1, unlike the list order.
            this.featureSourceKeys = sortedKeys(featureSources);
            this.effectEnvelopeKeys = sortedKeys(effectEnvelope);
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledRetainedBytes = modeledRetainedBytes;
        }

        public List<ChunkCoordinate> pilotTargets() {
            return pilotTargets;
        }

        public List<ChunkCoordinate> featureSources() {
            return featureSources;
        }

        public List<ChunkCoordinate> effectEnvelope() {
            return effectEnvelope;
        }

        public long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        public long modeledRetainedBytes() {
            return modeledRetainedBytes;
        }

        /**
         * The envelope is sorted by x first and always holds 36 entries, so the first and last
         * elements give the X bounds.
         */
        public int minimumX() {
            return effectEnvelope.getFirst().x();
        }

        public int maximumX() {
            return effectEnvelope.getLast().x();
        }

        /**
         * Z is only the secondary sort key, so the bounds come from a scan of all entries.
         */
        public int minimumZ() {
            return effectEnvelope.stream().mapToInt(ChunkCoordinate::z).min().orElseThrow();
        }

        public int maximumZ() {
            return effectEnvelope.stream().mapToInt(ChunkCoordinate::z).max().orElseThrow();
        }

        /**
         * True exactly for the 16 feature-source chunks: the targets dilated by radius 1.
         */
        public boolean suppressesFeaturesAt(int chunkX, int chunkZ) {
            return Arrays.binarySearch(featureSourceKeys, pack(chunkX, chunkZ)) >= 0;
        }

        public boolean effectEnvelopeContains(int chunkX, int chunkZ) {
            return Arrays.binarySearch(effectEnvelopeKeys, pack(chunkX, chunkZ)) >= 0;
        }

        /**
         * Throws on an inverted box, but the Y bounds are only checked for order and do not affect
         * the result. Chunk bounds are inclusive.
         */
        public boolean intersectsEffectEnvelopeBlocks(
                int minimumBlockX,
                int minimumBlockY,
                int minimumBlockZ,
                int maximumBlockX,
                int maximumBlockY,
                int maximumBlockZ
        ) {
            if (minimumBlockX > maximumBlockX
                    || minimumBlockY > maximumBlockY
                    || minimumBlockZ > maximumBlockZ) {
                throw new IllegalArgumentException("inverted structure bounding box");
            }
            // floorDiv maps negative blocks to the correct chunk: block -1 is chunk -1, where
            // plain division would give 0. For example, X blocks -17..15 cover chunks -2..0.
            int minimumChunkX = Math.floorDiv(minimumBlockX, 16);
            int maximumChunkX = Math.floorDiv(maximumBlockX, 16);
            int minimumChunkZ = Math.floorDiv(minimumBlockZ, 16);
            int maximumChunkZ = Math.floorDiv(maximumBlockZ, 16);
            // A linear scan over the 36 envelope chunks, true on the first chunk inside the box's
            // chunk range.
            for (ChunkCoordinate coordinate : effectEnvelope) {
                if (coordinate.x() >= minimumChunkX && coordinate.x() <= maximumChunkX
                        && coordinate.z() >= minimumChunkZ && coordinate.z() <= maximumChunkZ) {
                    return true;
                }
            }
            return false;
        }

        private static long[] sortedKeys(List<ChunkCoordinate> coordinates) {
            long[] keys = new long[coordinates.size()];
            for (int index = 0; index < coordinates.size(); index++) {
                ChunkCoordinate coordinate = coordinates.get(index);
                keys[index] = pack(coordinate.x(), coordinate.z());
            }
            Arrays.sort(keys);
            return keys;
        }

        /**
         * Puts x in the high 32 bits and z's unsigned bits in the low 32, so distinct coordinates
         * give distinct keys. For example, (1, -1) packs to 0x00000001FFFFFFFF.
         */
        private static long pack(int x, int z) {
            return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
        }
    }

    /**
     * Result of issue. Only activeGeneration is null-checked here; the other values are already
     * validated by selectGeometry and canonicalRoot before construction.
     */
    public static final class Ready {
        private final long worldSeed;
        private final String dimensionId;
        private final String generatorDescriptorRoot;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String packLockRoot;
        /**
         * The canonical root computed over every other value held here, plus the constants and the
         * engine contract.
         */
        private final String policyRoot;
        private final Geometry geometry;
        private final V10PilotRegionAuthority.ActiveGeneration activeGeneration;

        private Ready(long worldSeed, String dimensionId, String generatorDescriptorRoot,
                long loadGeneration, long reloadAttemptOrdinal, String generationRoot,
                String packLockRoot, String policyRoot, Geometry geometry,
                V10PilotRegionAuthority.ActiveGeneration activeGeneration) {
            this.worldSeed = worldSeed;
            this.dimensionId = dimensionId;
            this.generatorDescriptorRoot = generatorDescriptorRoot;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = generationRoot;
            this.packLockRoot = packLockRoot;
            this.policyRoot = policyRoot;
            this.geometry = geometry;
            this.activeGeneration = Objects.requireNonNull(activeGeneration, "active V10 generation");
        }

        public long worldSeed() {
            return worldSeed;
        }

        public String dimensionId() {
            return dimensionId;
        }

        public String generatorDescriptorRoot() {
            return generatorDescriptorRoot;
        }

        public long loadGeneration() {
            return loadGeneration;
        }

        public long reloadAttemptOrdinal() {
            return reloadAttemptOrdinal;
        }

        public String generationRoot() {
            return generationRoot;
        }

        public String packLockRoot() {
            return packLockRoot;
        }

        public String policyRoot() {
            return policyRoot;
        }

        public Geometry geometry() {
            return geometry;
        }

        /**
         * These three methods delegate to the held geometry, so they return the same immutable
         * lists.
         */
        public List<ChunkCoordinate> pilotTargets() {
            return geometry.pilotTargets();
        }

        public List<ChunkCoordinate> featureSources() {
            return geometry.featureSources();
        }

        public List<ChunkCoordinate> effectEnvelope() {
            return geometry.effectEnvelope();
        }

        public V10PilotRegionAuthority.ActiveGeneration activeGeneration() {
            return activeGeneration;
        }
    }
}

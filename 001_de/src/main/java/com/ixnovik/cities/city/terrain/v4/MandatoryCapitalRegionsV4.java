/*
 * The constructor checks and copies its inputs, requires one anchor per biome role and a known
 * anchor for every zone, and only then hashes every field in a fixed order into the canonical
 * root. Accessors hand back the stored values and the unmodifiable lists. The static digest
 * helpers write strings with a length prefix and numbers as fixed-width big-endian bytes, so the
 * same plan always yields the same root. The nested enums and records carry the per-capital data
 * and validate themselves in compact constructors.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcLandBiome;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The regional plan of the five mandatory V4 capitals, one per biome role: where each capital is
 * anchored, the gateways its roads must meet, and the footprints protected from foreign terrain.
 * It is bound to one world seed, dimension and Biomes macro layout, and carries the environment
 * contract the provider plan is built with. Its canonical root hash names it exactly.
 */
public final class MandatoryCapitalRegionsV4 {
    /**
     * Hashed right after the domain, so changing the schema number changes every root.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Hashed first, so a digest over the same fields for another purpose cannot produce the same
     * root.
     */
    private static final String HASH_DOMAIN = "dtc-cities:v4:mandatory-capital-regions";

    private final long worldSeed;
    private final String dimensionId;
    private final String macroLayoutRootSha256;
    private final CapitalTerrainProfileV4 terrainProfile;
    private final List<Anchor> anchors;
    private final List<ProtectionZone> protectionZones;
    private final int environmentContractRevision;
    private final String environmentProfile;
    private final int environmentSeamBlendBlocks;
    private final int hydrologyClearanceBlocks;
    private final int reliefClearanceBlocks;
    private final int openBreakClearanceBlocks;
    private final String canonicalRootSha256;

    public MandatoryCapitalRegionsV4(
        long worldSeed,
        String dimensionId,
        String macroLayoutRootSha256,
        CapitalTerrainProfileV4 terrainProfile,
        List<Anchor> anchors,
        List<ProtectionZone> protectionZones,
        int environmentContractRevision,
        String environmentProfile,
        int environmentSeamBlendBlocks,
        int hydrologyClearanceBlocks,
        int reliefClearanceBlocks,
        int openBreakClearanceBlocks
    ) {
        this.worldSeed = worldSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
        // Must be exactly 64 lowercase hex characters.
        this.macroLayoutRootSha256 = requireSha256(macroLayoutRootSha256, "macro layout root");
        this.terrainProfile = Objects.requireNonNull(terrainProfile, "terrain profile");
        // List.copyOf rejects null elements and yields unmodifiable lists, which the accessors
        // return as they are.
        this.anchors = List.copyOf(anchors);
        this.protectionZones = List.copyOf(protectionZones);
        this.environmentContractRevision = environmentContractRevision;
        this.environmentProfile = Objects.requireNonNull(environmentProfile, "environment profile");
        // The contract revision itself is not range-checked; only the block widths must be
        // non-negative.
        if (environmentSeamBlendBlocks < 0
            || hydrologyClearanceBlocks < 0
            || reliefClearanceBlocks < 0
            || openBreakClearanceBlocks < 0) {
            throw new IllegalArgumentException("V4 environment clearances must not be negative");
        }
        this.environmentSeamBlendBlocks = environmentSeamBlendBlocks;
        this.hydrologyClearanceBlocks = hydrologyClearanceBlocks;
        this.reliefClearanceBlocks = reliefClearanceBlocks;
        this.openBreakClearanceBlocks = openBreakClearanceBlocks;
        // Exactly one anchor per role, with unique stable ids; each zone belongs to an anchor.
        HashSet<BiomeRole> roles = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        for (Anchor anchor : this.anchors) {
            // HashSet.add returns false for a repeat, so a second anchor with the same role or the
            // same id fails here.
            if (!roles.add(anchor.role()) || !ids.add(anchor.stableId())) {
                throw new IllegalArgumentException("Duplicate V4 capital anchor " + anchor.stableId());
            }
        }
        // Because duplicate roles already failed, reaching the full role count means exactly one
        // anchor per role, five in all.
        if (roles.size() != BiomeRole.values().length) {
            throw new IllegalArgumentException("V4 regional plan needs one capital per biome role");
        }
        // Zones only need to name an existing anchor; an anchor may have several zones or none.
        for (ProtectionZone zone : this.protectionZones) {
            if (!ids.contains(zone.anchorId())) {
                throw new IllegalArgumentException("V4 protection zone names no anchor: " + zone.anchorId());
            }
        }
        // This runs last because computeRoot reads every field assigned above.
        this.canonicalRootSha256 = computeRoot();
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String dimensionId() {
        return dimensionId;
    }

    public String macroLayoutRootSha256() {
        return macroLayoutRootSha256;
    }

    public CapitalTerrainProfileV4 terrainProfile() {
        return terrainProfile;
    }

    public List<Anchor> anchors() {
        return anchors;
    }

    public List<ProtectionZone> protectionZones() {
        return protectionZones;
    }

    public int environmentContractRevision() {
        return environmentContractRevision;
    }

    public String environmentProfile() {
        return environmentProfile;
    }

    public int environmentSeamBlendBlocks() {
        return environmentSeamBlendBlocks;
    }

    public int hydrologyClearanceBlocks() {
        return hydrologyClearanceBlocks;
    }

    public int reliefClearanceBlocks() {
        return reliefClearanceBlocks;
    }

    public int openBreakClearanceBlocks() {
        return openBreakClearanceBlocks;
    }

    /** The widest of the hydrology, relief and open-break clearances. */
    public int terrainEnvironmentClearanceBlocks() {
        // With clearances of 3, 7 and 5 this returns 7; plans made by the planner return 0.
        return Math.max(hydrologyClearanceBlocks, Math.max(reliefClearanceBlocks, openBreakClearanceBlocks));
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /**
     * The constructor guarantees exactly one anchor per role, so a non-null role always finds its
     * anchor and the exception branch is not reached for a constructed plan.
     */
    public Anchor anchor(BiomeRole role) {
        Objects.requireNonNull(role, "biome role");
        return anchors.stream()
            .filter(anchor -> anchor.role() == role)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("V4 regional plan has no capital for " + role));
    }

    /**
     * Field order here defines the root. Reordering, adding or removing a put yields a different
     * hash for the same plan, and so does listing the same anchors or zones in another order.
     */
    private String computeRoot() {
        MessageDigest digest = sha256();
        put(digest, HASH_DOMAIN);
        put(digest, SCHEMA_VERSION);
        put(digest, worldSeed);
        put(digest, dimensionId);
        put(digest, macroLayoutRootSha256);
        put(digest, terrainProfile.id());
        put(digest, terrainProfile.nominalCoreDiameterBlocks());
        put(digest, terrainProfile.townFrameBlocks());
        put(digest, terrainProfile.gatewayInnerStartBlocks());
        put(digest, terrainProfile.planRadiusBlocks());
        put(digest, environmentContractRevision);
        put(digest, environmentProfile);
        put(digest, environmentSeamBlendBlocks);
        put(digest, hydrologyClearanceBlocks);
        put(digest, reliefClearanceBlocks);
        put(digest, openBreakClearanceBlocks);
        // Counts precede their entries, so list boundaries are part of the digest.
        put(digest, anchors.size());
        for (Anchor anchor : anchors) {
            put(digest, anchor.stableId());
            // The role is hashed by its constant name, so renaming a BiomeRole constant changes
            // the root.
            put(digest, anchor.role().name());
            put(digest, anchor.blockX());
            put(digest, anchor.blockZ());
            put(digest, anchor.platformY());
            put(digest, anchor.gateways().size());
            for (GatewayRequirement gateway : anchor.gateways()) {
                put(digest, gateway.direction().name());
                put(digest, gateway.blockX());
                put(digest, gateway.blockZ());
                put(digest, gateway.y());
                put(digest, gateway.halfWidthBlocks());
            }
        }
        put(digest, protectionZones.size());
        for (ProtectionZone zone : protectionZones) {
            put(digest, zone.anchorId());
            put(digest, zone.footprint().rowSpans().size());
            for (RowSpan span : zone.footprint().rowSpans()) {
                put(digest, span.z());
                put(digest, span.minX());
                put(digest, span.maxX());
            }
        }
        // HexFormat.of() produces lowercase hex, so the root has the same 64-character form that
        // requireSha256 accepts.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * getInstance returns a fresh digest on each call, so separate callers never share state.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM does not provide SHA-256", e);
        }
    }

    /** Length-prefixed UTF-8, so adjacent strings cannot run together. */
    static void put(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        put(digest, bytes.length);
        digest.update(bytes);
    }

    static void put(MessageDigest digest, int value) {
        // ByteBuffer writes big-endian by default, giving a fixed four bytes per int.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    static void put(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    static String requireSha256(String value, String name) {
        // String.matches must match the whole string, so uppercase hex, a missing or extra
        // character, or surrounding whitespace are all rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    /** The capital's biome role; one capital stands in each mandatory biome room. */
    public enum BiomeRole {
        /**
         * The declaration order here fixes the order in which the planner creates anchors, and
         * therefore the root hash.
         */
        PINE_FOREST(DtcLandBiome.PINE_FOREST),
        BURNT_FOREST(DtcLandBiome.BURNT_FOREST),
        DESERT(DtcLandBiome.DESERT),
        SNOW(DtcLandBiome.SNOW),
        RADIOACTIVE_WASTELAND(DtcLandBiome.RADIOACTIVE_WASTELAND);

        private final DtcLandBiome landBiome;

        BiomeRole(DtcLandBiome landBiome) {
            this.landBiome = landBiome;
        }

        public DtcLandBiome landBiome() {
            return landBiome;
        }

        /** The capital's stable id, e.g. pine_forest_capital. */
        public String capitalId() {
            // For example, RADIOACTIVE_WASTELAND yields radioactive_wasteland_capital; Locale.ROOT
            // keeps the lowercasing independent of the default locale.
            return name().toLowerCase(Locale.ROOT) + "_capital";
        }
    }

    /** The side of a capital a gateway leaves from. */
    public enum Direction {
        /**
         * Each constant is the unit step from the centre toward that side; NORTH decreases z and
         * SOUTH increases it.
         */
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }
    }

    /** Where a road must meet the capital: the gateway's centre block at the frame edge. */
    public record GatewayRequirement(Direction direction, int blockX, int blockZ, int y, int halfWidthBlocks) {
        /**
         * Only the direction and the half width are checked; the coordinates and y are stored as
         * given.
         */
        public GatewayRequirement {
            Objects.requireNonNull(direction, "gateway direction");
            if (halfWidthBlocks < 1) {
                throw new IllegalArgumentException("gateway half width must be positive");
            }
        }
    }

    /** One capital: its centre, the Y of its flat core platform, and its gateways. */
    public record Anchor(String stableId, BiomeRole role, int blockX, int blockZ, int platformY,
            List<GatewayRequirement> gateways) {
        /**
         * The gateway list is copied, but neither its size nor its directions are checked here.
         */
        public Anchor {
            Objects.requireNonNull(stableId, "anchor id");
            Objects.requireNonNull(role, "biome role");
            gateways = List.copyOf(gateways);
        }
    }

    /** One row of a footprint, inclusive in x. */
    public record RowSpan(int z, int minX, int maxX) {
        /**
         * minX equal to maxX is allowed and describes a single block.
         */
        public RowSpan {
            if (minX > maxX) {
                throw new IllegalArgumentException("row span is inverted at z=" + z);
            }
        }
    }

    /** A footprint as rows, sorted by z. */
    public record Footprint(List<RowSpan> rowSpans) {
        /**
         * The z ordering is not enforced here; the list is only copied.
         */
        public Footprint {
            rowSpans = List.copyOf(rowSpans);
        }
    }

    /** The area of one capital that foreign features and terrain must keep out of. */
    public record ProtectionZone(String anchorId, Footprint footprint) {
        public ProtectionZone {
            Objects.requireNonNull(anchorId, "anchor id");
            Objects.requireNonNull(footprint, "footprint");
        }
    }
}

/*
 * Holds an immutable description of a world's zone layout: an origin, finite ring boundaries,
 * boundary-noise settings, trader anchors, a progression hash and an optional shared topology.
 * Every construction path, including JSON decoding, ends in the record's compact constructor,
 * which normalizes the inputs and then passes them to ZoneLayoutValidator. The public CODEC
 * decodes through the private Decoded mirror record, so constructor exceptions become DataResult
 * errors. canonicalBytes encodes through that codec and caps the size, and canonicalHash takes the
 * SHA-256 of those bytes.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Because every constructor ends in the compact constructor, each instance carries lists sorted by
 * progression index, a trimmed lower-case progression hash and a non-null sharedTopology Optional.
 */
public record ZoneLayoutSnapshot(
        int schemaVersion,
        int layoutVersion,
        Origin origin,
        List<RingBoundary> ringBoundaries,
        long noiseSalt,
        int noiseAmplitudeBlocks,
        List<TraderAnchor> traderAnchors,
        String progressionHash,
        Optional<ZoneTopologyV3> sharedTopology) {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Works out to 29,999,984 blocks; origins, ring radii, ring widths and anchor coordinates are
     * all bounded by this value in either sign.
     */
    public static final int MAXIMUM_RADIUS_BLOCKS = 30_000_000 - 16;
    public static final int MAX_TRADER_ANCHOR_ID_CHARACTERS = 256;
    public static final int MAX_TRADER_ANCHOR_ID_UTF8_BYTES = 256;
    /**
     * Enforced only in canonicalBytes, which throws IllegalStateException once the encoded JSON is
     * longer than 16,384 bytes.
     */
    public static final int HARD_MAX_CANONICAL_BYTES = 16_384;

    /**
     * Lower-case ASCII namespace, a colon, then a path that may also contain slashes; at least one
     * character is required on each side of the colon.
     */
    private static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";

    /**
     * Decoding reads the raw fields into Decoded and then builds the snapshot. Encoding goes
     * through Decoded.from, which validates the snapshot before its fields are written.
     */
    public static final Codec<ZoneLayoutSnapshot> CODEC =
            Decoded.CODEC.flatXmap(
                    snapshot -> {
                        try {
                            return DataResult.success(snapshot.toSnapshot());
                        } catch (IllegalArgumentException | NullPointerException exception) {
                            return DataResult.error(exception::getMessage);
                        }
                    },
                    snapshot -> DataResult.success(Decoded.from(snapshot)));

    /**
     * Inputs are normalized before validation, so the validator always sees sorted lists, a
     * canonical hash and a non-null Optional.
     */
    public ZoneLayoutSnapshot {
        origin = Objects.requireNonNull(origin, "zone origin");
        ringBoundaries = canonicalBoundaries(ringBoundaries);
        // Nulls are checked first inside canonicalBoundaries and canonicalAnchors; otherwise the
        // sort comparator would fail on a null entry with a less useful error.
        traderAnchors = canonicalAnchors(traderAnchors);
        // Example: " ABC123 " is stored as "abc123". A null hash becomes an empty string, and the
        // validator then judges it.
        progressionHash = progressionHash == null
                ? ""
                : progressionHash.trim().toLowerCase(Locale.ROOT);
        // A null Optional is accepted from callers and replaced with Optional.empty(), so
        // accessors never return null here.
        sharedTopology = sharedTopology == null ? Optional.empty() : sharedTopology;
        ZoneLayoutValidator.validateComponents(
                schemaVersion,
                layoutVersion,
                origin,
                ringBoundaries,
                noiseSalt,
                noiseAmplitudeBlocks,
                traderAnchors,
                progressionHash,
                sharedTopology);
    }

    public ZoneLayoutSnapshot(
            int schemaVersion,
            int layoutVersion,
            Origin origin,
            List<RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<TraderAnchor> traderAnchors,
            String progressionHash) {
        this(
                schemaVersion,
                layoutVersion,
                origin,
                ringBoundaries,
                noiseSalt,
                noiseAmplitudeBlocks,
                traderAnchors,
                progressionHash,
                Optional.empty());
    }

    /**
     * Returns the JSON encoding of this snapshot, produced through CODEC and serialized by
     * DtcJson.
     */
    public byte[] canonicalBytes() {
        // getOrThrow turns an encoding error into an exception, so this method never returns bytes
        // for a partial encoding.
        JsonElement encoded = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
        byte[] canonical = DtcJson.toJsonBytes(encoded);
        if (canonical.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalStateException(
                    "bounded zone-layout canonical form exceeds its structural ceiling");
        }
        return canonical;
    }

    /**
     * Returns 64 lower-case hex characters. Lists are reordered only by progression index, so
     * snapshots whose lists differ only in that order get the same hash, while entries that share
     * an index keep their given order.
     */
    public String canonicalHash() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonicalBytes()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Stream.sorted is stable for a list, and toList returns an unmodifiable copy, so later
     * changes to the caller's list do not reach the snapshot. Duplicate zones are kept here.
     */
    private static List<RingBoundary> canonicalBoundaries(List<RingBoundary> boundaries) {
        if (boundaries == null) {
            throw new IllegalArgumentException("ring boundaries are required");
        }
        // A null list is an IllegalArgumentException, but a null element is a
        // NullPointerException; CODEC converts both into decode errors.
        boundaries.forEach(boundary -> Objects.requireNonNull(boundary, "ring boundary"));
        return boundaries.stream()
                .sorted(Comparator.comparingInt(boundary -> boundary.zone().progressionIndex()))
                .toList();
    }

    /**
     * Anchors are ordered the same way as the ring boundaries, by the progression index of their
     * zone.
     */
    private static List<TraderAnchor> canonicalAnchors(List<TraderAnchor> anchors) {
        if (anchors == null) {
            throw new IllegalArgumentException("trader anchors are required");
        }
        anchors.forEach(anchor -> Objects.requireNonNull(anchor, "trader anchor"));
        return anchors.stream()
                .sorted(Comparator.comparingInt(anchor -> anchor.zone().progressionIndex()))
                .toList();
    }

    /**
     * The codec and the constructor both enforce the coordinate range. The codec rejects bad JSON
     * values, and the constructor covers direct construction.
     */
    public record Origin(int x, int z) {
        public static final Codec<Origin> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("x")
                                .forGetter(Origin::x),
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("z")
                                .forGetter(Origin::z))
                        .apply(instance, Origin::new));

        public Origin {
            // Widening to long before Math.abs avoids int overflow, because
            // Math.abs(Integer.MIN_VALUE) stays negative and would pass the comparison.
            if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("zone origin lies outside the supported world border");
            }
        }
    }

    /**
     * RADIOACTIVE is rejected because it has no finite outer radius. Radius and width must each
     * lie between 1 and MAXIMUM_RADIUS_BLOCKS.
     */
    public record RingBoundary(MacroZone zone, int outerRadiusBlocks, int minimumWidthBlocks) {
        public static final Codec<RingBoundary> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        MacroZone.CODEC.validate(zone -> zone == MacroZone.RADIOACTIVE
                                        ? DataResult.error(() -> "the outermost zone has no finite ring boundary")
                                        : DataResult.success(zone))
                                .fieldOf("zone").forGetter(RingBoundary::zone),
                        Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("outer_radius_blocks")
                                .forGetter(RingBoundary::outerRadiusBlocks),
                        Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("minimum_width_blocks")
                                .forGetter(RingBoundary::minimumWidthBlocks))
                        .apply(instance, RingBoundary::new));

        public RingBoundary {
            Objects.requireNonNull(zone, "ring zone");
            if (zone == MacroZone.RADIOACTIVE) {
                throw new IllegalArgumentException("the outermost zone has no finite ring boundary");
            }
            if (outerRadiusBlocks < 1 || outerRadiusBlocks > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("ring radius outside supported range");
            }
            if (minimumWidthBlocks < 1 || minimumWidthBlocks > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("minimum ring width outside supported range");
            }
        }
    }

    /**
     * routeOrdinal must equal the zone's progression index, so an anchor in a zone whose index is
     * 2 must carry routeOrdinal 2.
     */
    public record TraderAnchor(String anchorId, MacroZone zone, int routeOrdinal, int x, int z) {
        private static final Codec<TraderAnchor> UNCHECKED_CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("anchor_id").forGetter(TraderAnchor::anchorId),
                        MacroZone.CODEC.fieldOf("zone").forGetter(TraderAnchor::zone),
                        Codec.intRange(0, MacroZone.values().length - 1)
                                .fieldOf("route_ordinal")
                                .forGetter(TraderAnchor::routeOrdinal),
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("x")
                                .forGetter(TraderAnchor::x),
                        Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS)
                                .fieldOf("z")
                                .forGetter(TraderAnchor::z))
                        .apply(instance, TraderAnchor::new));

        /**
         * Exceptions that the constructor throws during decoding become DataResult errors.
         */
        public static final Codec<TraderAnchor> CODEC = Codec.of(UNCHECKED_CODEC, new Decoder<TraderAnchor>() {
            @Override
            public <T> DataResult<Pair<TraderAnchor, T>> decode(DynamicOps<T> ops, T input) {
                try {
                    return UNCHECKED_CODEC.decode(ops, input);
                } catch (IllegalArgumentException | NullPointerException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }
        });

        public TraderAnchor {
            // The stored id is the normalized form, so " Mod:Trader/A " becomes "mod:trader/a",
            // and decoding then re-encoding yields the lower-case id.
            anchorId = normalizeResourceId(anchorId, "trader anchor id");
            Objects.requireNonNull(zone, "trader anchor zone");
            if (routeOrdinal != zone.progressionIndex()) {
                throw new IllegalArgumentException("trader anchor route ordinal must match its macro zone");
            }
            if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
                throw new IllegalArgumentException("trader anchor lies outside the supported world border");
            }
        }
    }

    /**
     * Trims and lower-cases using Locale.ROOT, so the result does not depend on the default
     * locale, and returns that form. A null value is treated as empty and rejected, because the
     * pattern needs at least one character on each side of the colon.
     */
    private static String normalizeResourceId(String value, String field) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Length limits are checked before the regex, so oversized ids are rejected without
        // running the match.
        if (normalized.length() > MAX_TRADER_ANCHOR_ID_CHARACTERS
                || normalized.getBytes(StandardCharsets.UTF_8).length > MAX_TRADER_ANCHOR_ID_UTF8_BYTES
                || !normalized.matches(RESOURCE_ID_PATTERN)) {
            throw new IllegalArgumentException(
                    field + " must be a bounded namespaced resource id");
        }
        return normalized;
    }

    /**
     * Carries the fields exactly as decoded, without normalization or checks; all validation
     * happens when toSnapshot calls the snapshot constructor.
     */
    private record Decoded(
            int schemaVersion,
            int layoutVersion,
            Origin origin,
            List<RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<TraderAnchor> traderAnchors,
            String progressionHash,
            Optional<ZoneTopologyV3> sharedTopology) {

        /**
         * JSON keys are snake_case. shared_topology is optional: an absent key decodes to
         * Optional.empty(), and an empty Optional is not written.
         */
        private static final Codec<Decoded> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                        Codec.INT.fieldOf("layout_version").forGetter(Decoded::layoutVersion),
                        Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
                        RingBoundary.CODEC.listOf().fieldOf("ring_boundaries").forGetter(Decoded::ringBoundaries),
                        Codec.LONG.fieldOf("noise_salt").forGetter(Decoded::noiseSalt),
                        Codec.INT.fieldOf("noise_amplitude_blocks").forGetter(Decoded::noiseAmplitudeBlocks),
                        TraderAnchor.CODEC.listOf().fieldOf("trader_anchors").forGetter(Decoded::traderAnchors),
                        Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash),
                        ZoneTopologyV3.CODEC.optionalFieldOf("shared_topology")
                                .forGetter(Decoded::sharedTopology))
                        .apply(instance, Decoded::new));

        /**
         * Any IllegalArgumentException or NullPointerException thrown here is caught by the
         * flatXmap in ZoneLayoutSnapshot.CODEC.
         */
        private ZoneLayoutSnapshot toSnapshot() {
            return new ZoneLayoutSnapshot(schemaVersion, layoutVersion, origin, ringBoundaries, noiseSalt,
                    noiseAmplitudeBlocks, traderAnchors, progressionHash, sharedTopology);
        }

        private static Decoded from(ZoneLayoutSnapshot snapshot) {
            // Validation of the whole snapshot runs before any field is copied for encoding.
            ZoneLayoutValidator.validate(snapshot);
            return new Decoded(snapshot.schemaVersion(), snapshot.layoutVersion(), snapshot.origin(),
                    snapshot.ringBoundaries(), snapshot.noiseSalt(), snapshot.noiseAmplitudeBlocks(),
                    snapshot.traderAnchors(), snapshot.progressionHash(), snapshot.sharedTopology());
        }
    }
}

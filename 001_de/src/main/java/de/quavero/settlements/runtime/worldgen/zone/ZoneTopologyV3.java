/*
 * Holds an immutable version 3 shared-ring zone topology: concentric core bands split into angular
 * zone arcs, an outer cell field beyond the last band, boundary noise and warp bounds, and ordered
 * progression anchors. The compact constructor normalizes inputs and validates every invariant, so
 * each instance that exists is valid. CODEC decodes raw fields into the private Decoded record and
 * then calls this constructor, turning validation exceptions into DataResult errors.
 * canonicalBytes encodes through that same codec into JSON bytes, and canonicalHash digests those
 * bytes with SHA-256. recentered and withProgressionAnchors build new instances, which go through
 * the same validation.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Canonical shared-ring topology; floating inputs do not appear. */
public record ZoneTopologyV3(
        int schemaVersion,
        int topologyVersion,
        ZoneLayoutSnapshot.Origin origin,
        List<RadialBand> coreBands,
        int boundaryNoiseAmplitudeBlocks,
        int angularWarpUnits,
        long boundarySalt,
        OuterField outerField,
        List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
        String progressionHash
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int TOPOLOGY_VERSION = 3;
    /**
     * One full turn in angular units. The arcs in each band must sum to this, and band rotation is
     * limited to [0, TURN_UNITS).
     */
    public static final int TURN_UNITS = 65_536;
    public static final int MAXIMUM_ZONES_PER_BAND = 3;
    /**
     * Decoding checks the fields through Decoded and then builds a full topology, turning
     * constructor exceptions into error results that carry their message. Encoding cannot fail
     * validation, because every instance was already checked.
     */
    public static final Codec<ZoneTopologyV3> CODEC = Decoded.CODEC.flatXmap(decoded -> {
        try {
            return DataResult.success(decoded.toTopology());
        } catch (IllegalArgumentException | NullPointerException exception) {
            return DataResult.error(exception::getMessage);
        }
    }, topology -> DataResult.success(Decoded.from(topology)));

    /**
     * Null lists become empty immutable copies, which then fail the count checks in validate, so
     * null is never accepted. The hash is trimmed and lowercased before the pattern check, so
     * uppercase hex input passes.
     */
    public ZoneTopologyV3 {
        origin = Objects.requireNonNull(origin, "v3 zone origin");
        coreBands = coreBands == null ? List.of() : List.copyOf(coreBands);
        outerField = Objects.requireNonNull(outerField, "v3 outer field");
        progressionAnchors = progressionAnchors == null ? List.of() : List.copyOf(progressionAnchors);
        progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        validate(
                schemaVersion,
                topologyVersion,
                origin,
                coreBands,
                boundaryNoiseAmplitudeBlocks,
                angularWarpUnits,
                boundarySalt,
                outerField,
                progressionAnchors,
                progressionHash
        );
    }

    public byte[] canonicalBytes() {
        // getOrThrow throws if encoding reports an error, instead of returning partial bytes.
        JsonElement encoded = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
        return DtcJson.toJsonBytes(encoded);
    }

    /**
     * HexFormat.of() produces lowercase digits, so the result has the same 64-character form that
     * progressionHash must have.
     */
    public String canonicalHash() {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonicalBytes())
            );
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** Keeps the band geometry and moves the origin and progression anchors by the same offset. */
    public ZoneTopologyV3 recentered(ZoneLayoutSnapshot.Origin newOrigin) {
        Objects.requireNonNull(newOrigin, "new v3 zone origin");
        // When the origin is the same, this instance is returned rather than a copy.
        if (origin.equals(newOrigin)) {
            return this;
        }
        // Band radii are measured from the origin, so only anchors move. For example, moving the
        // origin from (100,-50) to (300,-50) gives a delta of (200,0), and an anchor at (120,10)
        // moves to (320,10). The exact methods throw ArithmeticException instead of wrapping on
        // int overflow.
        int deltaX = Math.subtractExact(newOrigin.x(), origin.x());
        int deltaZ = Math.subtractExact(newOrigin.z(), origin.z());
        List<ZoneLayoutSnapshot.TraderAnchor> translatedAnchors = progressionAnchors.stream()
                .map(anchor -> new ZoneLayoutSnapshot.TraderAnchor(
                        anchor.anchorId(),
                        anchor.zone(),
                        anchor.routeOrdinal(),
                        Math.addExact(anchor.x(), deltaX),
                        Math.addExact(anchor.z(), deltaZ)
                ))
                .toList();
        return new ZoneTopologyV3(schemaVersion, topologyVersion, newOrigin, coreBands,
                boundaryNoiseAmplitudeBlocks, angularWarpUnits, boundarySalt, outerField,
                translatedAnchors, progressionHash);
    }

    /**
     * The anchor list is replaced as a whole, and the constructor re-checks its count, order and
     * uniqueness.
     */
    public ZoneTopologyV3 withProgressionAnchors(List<ZoneLayoutSnapshot.TraderAnchor> anchors) {
        return new ZoneTopologyV3(schemaVersion, topologyVersion, origin, coreBands,
                boundaryNoiseAmplitudeBlocks, angularWarpUnits, boundarySalt, outerField,
                anchors, progressionHash);
    }

    private static void validate(
            int schemaVersion,
            int topologyVersion,
            ZoneLayoutSnapshot.Origin origin,
            List<RadialBand> coreBands,
            int boundaryNoiseAmplitudeBlocks,
            int angularWarpUnits,
            long boundarySalt,
            OuterField outerField,
            List<ZoneLayoutSnapshot.TraderAnchor> anchors,
            String progressionHash
    ) {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported v3 topology schema " + schemaVersion);
        }
        if (topologyVersion != TOPOLOGY_VERSION) {
            throw new IllegalArgumentException("unsupported shared-ring topology " + topologyVersion);
        }
        Objects.requireNonNull(origin, "v3 zone origin");
        // The number of bands runs from two to the number of MacroZone constants.
        if (coreBands.size() < 2 || coreBands.size() > MacroZone.values().length) {
            throw new IllegalArgumentException("v3 core requires two to five radial bands");
        }
        int previousRadius = 0;
        int minimumBandWidth = Integer.MAX_VALUE;
        EnumSet<MacroZone> represented = EnumSet.noneOf(MacroZone.class);
        for (int index = 0; index < coreBands.size(); index++) {
            RadialBand band = Objects.requireNonNull(coreBands.get(index), "v3 band " + index);
            if (band.outerRadiusBlocks() <= previousRadius) {
                throw new IllegalArgumentException("v3 band radii must increase strictly");
            }
            // The first band's width is its own radius. For example, radii 800, 2000 and 2600 give
            // widths 800, 1200 and 600, so the minimum is 600.
            minimumBandWidth = Math.min(minimumBandWidth, band.outerRadiusBlocks() - previousRadius);
            previousRadius = band.outerRadiusBlocks();
            represented.addAll(band.arcs().stream().map(ZoneArc::zone).toList());
        }
        // A band with a single arc must span the full TURN_UNITS, so the centre is all
        // START_FOREST.
        RadialBand first = coreBands.getFirst();
        if (first.arcs().size() != 1 || first.arcs().getFirst().zone() != MacroZone.START_FOREST) {
            throw new IllegalArgumentException("v3 core must begin with a pure start-forest band");
        }
        // Zones are gathered across all bands, so a zone may appear in any band, as long as every
        // zone appears somewhere.
        if (!represented.equals(EnumSet.allOf(MacroZone.class))) {
            throw new IllegalArgumentException("v3 core must contain every macro zone");
        }
        // The outer field must start exactly where the last core band ends, leaving no gap and no
        // overlap.
        if (outerField.startRadiusBlocks() != previousRadius) {
            throw new IllegalArgumentException("v3 outer field must begin at the final core radius");
        }
        // The multiplication is done in long so a large amplitude cannot overflow. With a minimum
        // width of 600, the highest amplitude allowed is 149, because 4 × 150 = 600 fails.
        if (boundaryNoiseAmplitudeBlocks < 0 || boundaryNoiseAmplitudeBlocks * 4L >= minimumBandWidth) {
            throw new IllegalArgumentException("v3 boundary noise must stay below one quarter of every band width");
        }
        // The upper bound of 2048 units is 1/32 of a turn.
        if (angularWarpUnits < 0 || angularWarpUnits > 2_048) {
            throw new IllegalArgumentException("v3 angular warp exceeds the bounded contract");
        }
        if (boundarySalt == 0L) {
            throw new IllegalArgumentException("v3 boundary salt must be non-zero");
        }
        if (anchors.size() != MacroZone.values().length) {
            throw new IllegalArgumentException("v3 requires exactly five progression anchors");
        }
        Set<String> ids = new HashSet<>();
        Set<Long> positions = new HashSet<>();
        for (int index = 0; index < anchors.size(); index++) {
            ZoneLayoutSnapshot.TraderAnchor anchor = Objects.requireNonNull(
                    anchors.get(index),
                    "v3 progression anchor " + index
            );
            // Anchor i must belong to the zone at progression index i and carry routeOrdinal i, so
            // the list's order itself is part of the contract.
            if (anchor.zone() != MacroZone.progressionOrder().get(index) || anchor.routeOrdinal() != index) {
                throw new IllegalArgumentException("v3 progression anchors must remain in the fixed five-zone order");
            }
            if (!ids.add(anchor.anchorId())) {
                throw new IllegalArgumentException("duplicate v3 progression anchor id");
            }
            // The same packing as the layout validator: x in the high 32 bits and z as an unsigned
            // value in the low 32 bits.
            long position = ((long) anchor.x() << 32) ^ (anchor.z() & 0xFFFF_FFFFL);
            if (!positions.add(position)) {
                throw new IllegalArgumentException("duplicate v3 progression anchor position");
            }
        }
        // At this point the constructor has already trimmed and lowercased the hash, so this only
        // rejects values of the wrong length or with non-hex characters.
        if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
    }

    /** One radial band; its arcs together cover exactly one turn. */
    public record RadialBand(int outerRadiusBlocks, int rotationUnits, List<ZoneArc> arcs) {
        /**
         * The codec ranges repeat the constructor bounds. Arcs go through checkedArcs, so a bad
         * arc list becomes a decode error instead of an exception.
         */
        public static final Codec<RadialBand> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 29_999_984).fieldOf("outer_radius_blocks").forGetter(RadialBand::outerRadiusBlocks),
                Codec.intRange(0, TURN_UNITS - 1).fieldOf("rotation_units").forGetter(RadialBand::rotationUnits),
                ZoneArc.CODEC.listOf().flatXmap(RadialBand::checkedArcs, arcs -> DataResult.success(arcs))
                        .fieldOf("arcs").forGetter(RadialBand::arcs)
        ).apply(instance, RadialBand::new));

        /**
         * The radius limit is the same 29,999,984 used by the codec and by OuterField.
         */
        public RadialBand {
            if (outerRadiusBlocks < 1 || outerRadiusBlocks > 29_999_984) {
                throw new IllegalArgumentException("v3 band radius is outside the world border");
            }
            if (rotationUnits < 0 || rotationUnits >= TURN_UNITS) {
                throw new IllegalArgumentException("v3 band rotation is outside one turn");
            }
            arcs = arcs == null ? List.of() : List.copyOf(arcs);
            // A band needs at least one arc and at most MAXIMUM_ZONES_PER_BAND arcs.
            if (arcs.isEmpty() || arcs.size() > MAXIMUM_ZONES_PER_BAND) {
                throw new IllegalArgumentException("v3 bands require one to three zone arcs");
            }
            EnumSet<MacroZone> zones = EnumSet.noneOf(MacroZone.class);
            int span = 0;
            for (ZoneArc arc : arcs) {
                Objects.requireNonNull(arc, "v3 zone arc");
                if (!zones.add(arc.zone())) {
                    throw new IllegalArgumentException("a v3 band cannot repeat the same zone");
                }
                span = Math.addExact(span, arc.spanUnits());
            }
            // For example, arcs of 32768, 16384 and 16384 units sum to 65536 and pass; any other
            // total is rejected.
            if (span != TURN_UNITS) {
                throw new IllegalArgumentException("v3 zone arcs must cover exactly one turn");
            }
        }

        /**
         * Builds a throwaway band with radius 1 and rotation 0, which always pass, so only
         * arc-list rules can throw. The original list is returned on success.
         */
        private static DataResult<List<ZoneArc>> checkedArcs(List<ZoneArc> arcs) {
            try {
                new RadialBand(1, 0, arcs);
                return DataResult.success(arcs);
            } catch (IllegalArgumentException | NullPointerException | ArithmeticException exception) {
                return DataResult.error(exception::getMessage);
            }
        }
    }

    /** The angular span of one zone within a band. */
    public record ZoneArc(MacroZone zone, int spanUnits) {
        public static final Codec<ZoneArc> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(ZoneArc::zone),
                Codec.intRange(1, TURN_UNITS).fieldOf("span_units").forGetter(ZoneArc::spanUnits)
        ).apply(instance, ZoneArc::new));

        /**
         * A span of TURN_UNITS lets one arc fill a whole band, as the first band requires.
         */
        public ZoneArc {
            Objects.requireNonNull(zone, "v3 arc zone");
            if (spanUnits < 1 || spanUnits > TURN_UNITS) {
                throw new IllegalArgumentException("v3 arc span is outside one turn");
            }
        }
    }

    /** Cell field that begins at the final core radius. */
    public record OuterField(int startRadiusBlocks, int cellSizeBlocks, long salt) {
        /**
         * The salt is checked in the codec as well as in the constructor, so a zero salt gives a
         * decode error with the same message.
         */
        public static final Codec<OuterField> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 29_999_984)
                        .fieldOf("start_radius_blocks")
                        .forGetter(OuterField::startRadiusBlocks),
                Codec.intRange(4_096, 16_384)
                        .fieldOf("cell_size_blocks").forGetter(OuterField::cellSizeBlocks),
                Codec.LONG.validate(salt -> salt == 0L
                                ? DataResult.error(() -> "v3 outer salt must be non-zero")
                                : DataResult.success(salt))
                        .fieldOf("salt").forGetter(OuterField::salt)
        ).apply(instance, OuterField::new));

        public OuterField {
            if (startRadiusBlocks < 1 || startRadiusBlocks > 29_999_984) {
                throw new IllegalArgumentException("v3 outer-field radius is invalid");
            }
            // Cells must be 4,096 to 16,384 blocks on a side, both in the codec and here.
            if (cellSizeBlocks < 4_096
                    || cellSizeBlocks > 16_384) {
                throw new IllegalArgumentException("v3 outer cells must remain large regions");
            }
            if (salt == 0L) {
                throw new IllegalArgumentException("v3 outer salt must be non-zero");
            }
        }
    }

    /**
     * Raw field mirror with no cross-field rules, so decoding only checks structure. Versions are
     * plain INT fields, so an unsupported version reaches the constructor and fails with its
     * message.
     */
    private record Decoded(
            int schemaVersion,
            int topologyVersion,
            ZoneLayoutSnapshot.Origin origin,
            List<RadialBand> coreBands,
            int boundaryNoiseAmplitudeBlocks,
            int angularWarpUnits,
            long boundarySalt,
            OuterField outerField,
            List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
            String progressionHash
    ) {
        private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                Codec.INT.fieldOf("topology_version").forGetter(Decoded::topologyVersion),
                ZoneLayoutSnapshot.Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
                RadialBand.CODEC.listOf().fieldOf("core_bands").forGetter(Decoded::coreBands),
                Codec.INT.fieldOf("boundary_noise_amplitude_blocks").forGetter(Decoded::boundaryNoiseAmplitudeBlocks),
                Codec.INT.fieldOf("angular_warp_units").forGetter(Decoded::angularWarpUnits),
                Codec.LONG.fieldOf("boundary_salt").forGetter(Decoded::boundarySalt),
                OuterField.CODEC.fieldOf("outer_field").forGetter(Decoded::outerField),
                ZoneLayoutSnapshot.TraderAnchor.CODEC.listOf().fieldOf("progression_anchors")
                        .forGetter(Decoded::progressionAnchors),
                Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash)
        ).apply(instance, Decoded::new));

        /**
         * All validation happens in this constructor call, and CODEC catches what it throws.
         */
        private ZoneTopologyV3 toTopology() {
            return new ZoneTopologyV3(schemaVersion, topologyVersion, origin, coreBands,
                    boundaryNoiseAmplitudeBlocks, angularWarpUnits, boundarySalt, outerField,
                    progressionAnchors, progressionHash);
        }

        /**
         * Copies the already-validated fields back out for encoding.
         */
        private static Decoded from(ZoneTopologyV3 topology) {
            return new Decoded(topology.schemaVersion(), topology.topologyVersion(), topology.origin(),
                    topology.coreBands(), topology.boundaryNoiseAmplitudeBlocks(), topology.angularWarpUnits(),
                    topology.boundarySalt(), topology.outerField(), topology.progressionAnchors(),
                    topology.progressionHash());
        }
    }
}

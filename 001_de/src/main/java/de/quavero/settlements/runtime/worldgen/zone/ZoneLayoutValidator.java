/*
 * Checks a serialized zone layout and throws on the first rule it breaks, so a bad layout is never
 * accepted. The public entry point unpacks a snapshot into validateComponents, which first checks
 * the version, salt, amplitude and hash fields shared by all layouts. Layout version 3 then takes
 * its own path: it needs a ZoneTopologyV3, whose copies of the envelope fields must equal the
 * snapshot's, and no legacy ring boundaries. Older layouts instead need one ring boundary per
 * inner zone, in progression order, with radii that increase strictly. Both paths end with the
 * same trader-anchor check.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Fail-closed validator for a serialized layout.
 */
public final class ZoneLayoutValidator {
    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private ZoneLayoutValidator() {
    }

    /**
     * Validates one complete root snapshot, including an embedded v3 topology.
     *
     * @param snapshot serialized layout to validate
     */
    public static void validate(ZoneLayoutSnapshot snapshot) {
        // A null snapshot fails here, before any accessor is read.
        Objects.requireNonNull(snapshot, "snapshot");
        validateComponents(
                snapshot.schemaVersion(),
                snapshot.layoutVersion(),
                snapshot.origin(),
                snapshot.ringBoundaries(),
                snapshot.noiseSalt(),
                snapshot.noiseAmplitudeBlocks(),
                snapshot.traderAnchors(),
                snapshot.progressionHash(),
                snapshot.sharedTopology()
        );
    }

    /**
     * The checks run in a fixed order and the first failure throws, so the message names the
     * earliest rule broken. Callers that hold the fields separately can run the same rules.
     */
    static void validateComponents(
            int schemaVersion,
            int layoutVersion,
            ZoneLayoutSnapshot.Origin origin,
            List<ZoneLayoutSnapshot.RingBoundary> ringBoundaries,
            long noiseSalt,
            int noiseAmplitudeBlocks,
            List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors,
            String progressionHash,
            Optional<ZoneTopologyV3> sharedTopology
    ) {
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("unsupported zone-layout schema version " + schemaVersion);
        }
        if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported zone-layout version " + layoutVersion);
        }
        Objects.requireNonNull(origin, "zone origin");
        Objects.requireNonNull(ringBoundaries, "ring boundaries");
        Objects.requireNonNull(traderAnchors, "trader anchors");
        // A null Optional counts as absent, so legacy callers may pass null. A version 3 layout
        // with null then fails at orElseThrow below.
        sharedTopology = sharedTopology == null ? Optional.empty() : sharedTopology;
        if (noiseSalt == 0L) {
            throw new IllegalArgumentException("zone noise salt must be non-zero");
        }
        if (noiseAmplitudeBlocks < 0) {
            throw new IllegalArgumentException("zone noise amplitude cannot be negative");
        }
        // The pattern needs exactly 64 lowercase hex characters. Nothing is trimmed or lowercased
        // here, so uppercase or padded values are rejected.
        if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
        // Ring boundary i and the anchor rules are both checked against this order.
        List<MacroZone> orderedZones = MacroZone.progressionOrder();
        // Layout version 3 uses the shared-ring topology instead of legacy ring boundaries.
        if (layoutVersion == 3) {
            if (!ringBoundaries.isEmpty()) {
                throw new IllegalArgumentException("shared-ring layouts cannot carry legacy ring boundaries");
            }
            ZoneTopologyV3 topology = sharedTopology.orElseThrow(
                    () -> new IllegalArgumentException("layout v3 requires its shared topology")
            );
            // Fields kept both in the snapshot and in the topology must match exactly. Anchors are
            // compared with List.equals, so the same anchors in a different order still fail.
            if (!topology.origin().equals(origin)
                    || !topology.progressionAnchors().equals(traderAnchors)
                    || !topology.progressionHash().equals(progressionHash)
                    || topology.boundarySalt() != noiseSalt
                    || topology.boundaryNoiseAmplitudeBlocks() != noiseAmplitudeBlocks) {
                throw new IllegalArgumentException("layout v3 envelope differs from its shared topology");
            }
            // Band radii and the noise-to-width rule are not checked here for version 3, because
            // the ZoneTopologyV3 constructor has already enforced its own band rules.
            validateAnchors(orderedZones, traderAnchors);
            return;
        }
        if (sharedTopology.isPresent()) {
            throw new IllegalArgumentException("legacy layouts cannot carry v3 shared topology");
        }

        // The outermost zone has no outer edge, so only inner zones carry a boundary. For example,
        // 5 ordered zones need 4 boundaries.
        int boundedZoneCount = orderedZones.size() - 1;
        if (ringBoundaries.size() != boundedZoneCount) {
            throw new IllegalArgumentException(
                    "zone layout must define exactly "
                            + boundedZoneCount
                            + " inner ring boundaries"
            );
        }

        Set<MacroZone> boundedZones = new HashSet<>();
        int previousRadius = 0;
        int minimumConfiguredWidth = Integer.MAX_VALUE;
        for (int index = 0; index < ringBoundaries.size(); index++) {
            ZoneLayoutSnapshot.RingBoundary boundary = Objects.requireNonNull(
                    ringBoundaries.get(index),
                    "ring boundary " + index
            );
            MacroZone expectedZone = orderedZones.get(index);
            if (boundary.zone() != expectedZone) {
                throw new IllegalArgumentException(
                        "ring boundary " + index + " must bound " + expectedZone.serializedName()
                );
            }
            if (!boundedZones.add(boundary.zone())) {
                throw new IllegalArgumentException(
                        "duplicate ring zone " + boundary.zone().serializedName()
                );
            }
            // previousRadius starts at 0, so the first radius must be at least 1.
            if (boundary.outerRadiusBlocks() <= previousRadius) {
                throw new IllegalArgumentException("ring radii must increase strictly");
            }
            // The width is the ring's thickness. For example, radii 500 then 1200 give widths 500
            // and 700.
            int nominalWidth = Math.subtractExact(boundary.outerRadiusBlocks(), previousRadius);
            if (boundary.minimumWidthBlocks() > nominalWidth) {
                throw new IllegalArgumentException(
                        "minimum width exceeds nominal width for " + boundary.zone().serializedName()
                );
            }
            minimumConfiguredWidth = Math.min(minimumConfiguredWidth, boundary.minimumWidthBlocks());
            previousRadius = boundary.outerRadiusBlocks();
        }

        // The amplitude must be strictly below the smallest configured minimum width. For example,
        // minimum widths 300 and 200 allow at most 199.
        if (noiseAmplitudeBlocks >= minimumConfiguredWidth) {
            throw new IllegalArgumentException(
                    "zone noise amplitude must be smaller than every minimum ring width"
            );
        }
        validateAnchors(orderedZones, traderAnchors);
    }

    private static void validateAnchors(
            List<MacroZone> orderedZones,
            List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors
    ) {
        // The count is checked first; the duplicate and coverage checks below then prove there is
        // one anchor per zone.
        if (traderAnchors.size() != orderedZones.size()) {
            throw new IllegalArgumentException("zone layout must define exactly one trader anchor per macro zone");
        }
        Set<String> anchorIds = new HashSet<>();
        Set<MacroZone> anchorZones = new HashSet<>();
        Set<Long> anchorPositions = new HashSet<>();
        for (ZoneLayoutSnapshot.TraderAnchor anchor : traderAnchors) {
            Objects.requireNonNull(anchor, "trader anchor");
            if (!anchorIds.add(anchor.anchorId())) {
                throw new IllegalArgumentException("duplicate trader anchor id " + anchor.anchorId());
            }
            if (!anchorZones.add(anchor.zone())) {
                throw new IllegalArgumentException(
                        "duplicate trader anchor zone " + anchor.zone().serializedName()
                );
            }
            // x goes in the high 32 bits and z, as an unsigned value, in the low 32 bits, so each
            // distinct (x, z) pair gives a distinct long. For example, x=1, z=-1 packs to
            // 0x1_FFFFFFFF.
            long packedPosition = ((long) anchor.x() << 32) ^ (anchor.z() & 0xFFFF_FFFFL);
            if (!anchorPositions.add(packedPosition)) {
                throw new IllegalArgumentException(
                        "duplicate trader anchor position " + anchor.x() + "," + anchor.z()
                );
            }
        }
        // With the count equal and no zone repeated, this set equality means every zone in the
        // progression order has exactly one anchor.
        if (!anchorZones.equals(Set.copyOf(orderedZones))) {
            throw new IllegalArgumentException("trader anchors must cover every macro zone exactly once");
        }
    }
}

/*
 * Reports that a planned location could not be materialized, as an IllegalStateException that
 * carries the zone, location id, ordinal, anchor and one of four Reason values. Callers outside
 * the package go through rejected(), which passes no cause. The constructor builds a single-line
 * key=value message first, and only then validates and stores the fields. The accessors expose
 * those fields for handlers that need the parts rather than the text.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

public final class C3FleetMaterializationRejection extends IllegalStateException {
    private final MacroZone zone; private final String locationId; private final int ordinal;
    private final WorldBlueprintV3.Point anchor; private final Reason reason;

    public enum Reason {
        NATIVE_TERRAIN_COLUMN_REJECTED, LOCAL_ROAD_PROFILE_UNSOLVABLE,
        GATEWAY_PROFILE_UNSOLVABLE, EARTHWORK_LIMIT_EXCEEDED
    }

    C3FleetMaterializationRejection(MacroZone zone, String locationId, int ordinal,
                                    WorldBlueprintV3.Point anchor, Reason reason,
                                    String evidence, Throwable cause) {
        // super must be the first statement, so message() runs before the checks below. That is
        // why message() does its own null checks: a null zone, anchor or reason fails with the
        // same NullPointerException text either way.
        super(message(zone, locationId, ordinal, anchor, reason, evidence), cause);
        this.zone = Objects.requireNonNull(zone, "C3 rejection macro zone");
        // locationId is not checked in message(), so a null or blank id is first formatted into
        // the text and only then rejected here with IllegalArgumentException.
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 rejection location id is required");
        }
        if (ordinal < 0) throw new IllegalArgumentException(
                "C3 rejection location ordinal must be non-negative");
        this.locationId = locationId; this.ordinal = ordinal;
        this.anchor = Objects.requireNonNull(anchor, "C3 rejection location anchor");
        this.reason = Objects.requireNonNull(reason, "C3 rejection reason");
    }

    public static C3FleetMaterializationRejection rejected(
            MacroZone zone, String locationId, int ordinal,
            WorldBlueprintV3.Point anchor, Reason reason, String evidence) {
        return new C3FleetMaterializationRejection(
                zone, locationId, ordinal, anchor, reason, evidence, null);
    }

    public MacroZone zone() { return zone; }
    public String locationId() { return locationId; }
    public int ordinal() { return ordinal; }
    public WorldBlueprintV3.Point anchor() { return anchor; }
    public Reason reason() { return reason; }

    private static String message(MacroZone zone, String locationId, int ordinal,
                                  WorldBlueprintV3.Point anchor, Reason reason,
                                  String evidence) {
        Objects.requireNonNull(zone, "C3 rejection macro zone");
        Objects.requireNonNull(anchor, "C3 rejection location anchor");
        Objects.requireNonNull(reason, "C3 rejection reason");
        // Null or blank evidence becomes "none", so the message never ends in an empty value. For
        // example, anchor x=12, z=-40, reason EARTHWORK_LIMIT_EXCEEDED and evidence null end the
        // text with ";anchor=12,-40;reason=EARTHWORK_LIMIT_EXCEEDED;evidence=none". Only x and z
        // of the anchor are written.
        String stableEvidence = evidence == null || evidence.isBlank()
                ? "none" : evidence;
        return "C3_FLEET_MATERIALIZATION_REJECTED:zone=" + zone.serializedName()
                + ";location=" + locationId + ";ordinal=" + ordinal
                + ";anchor=" + anchor.x() + "," + anchor.z()
                + ";reason=" + reason.name()
                + ";evidence=" + stableEvidence;
    }
}

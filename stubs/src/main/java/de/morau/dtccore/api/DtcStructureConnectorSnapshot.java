// Stand-in for the core mod b7_core (see README: stubs/): a planned view of every connector target
// (structure instance) with its status, placement and entrances.
package de.morau.dtccore.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record DtcStructureConnectorSnapshot(int schemaVersion, String providerRegistryFingerprint,
        List<Target> targets) {
    public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }

    public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }

    public enum HorizontalDirection { NORTH, EAST, SOUTH, WEST }

    public record Point(int x, int y, int z) {
    }

    public record Bounds(Point minimum, Point maximum) {
    }

    public record Entrance(String entranceId, Point position, HorizontalDirection outward, int clearWidth,
            int clearHeight) {
    }

    public record Target(String instanceId, String providerId, String definitionId, String structureId,
            DtcStructureConnectorTargetPolicy targetPolicy, DtcStructureConnectorStatus status,
            DtcStructureConnectorCategory category, Optional<String> dimensionId, Optional<Point> anchor,
            Optional<Bounds> bounds, Rotation rotation, Mirror mirror, List<Entrance> entrances,
            Set<DtcStructureConnectorConnectionType> allowedConnectionTypes, int minimumSeparationBlocks,
            String statusDetail) {
        public Target {
            Objects.requireNonNull(instanceId, "instanceId");
            Objects.requireNonNull(status, "status");
            dimensionId = dimensionId == null ? Optional.empty() : dimensionId;
            anchor = anchor == null ? Optional.empty() : anchor;
            bounds = bounds == null ? Optional.empty() : bounds;
            entrances = List.copyOf(entrances);
            allowedConnectionTypes = Set.copyOf(allowedConnectionTypes);
            statusDetail = statusDetail == null ? "" : statusDetail;
        }
    }

    public DtcStructureConnectorSnapshot {
        Objects.requireNonNull(providerRegistryFingerprint, "providerRegistryFingerprint");
        targets = List.copyOf(targets);
    }

    /** Number of targets with the status. */
    public long count(DtcStructureConnectorStatus status) {
        return targets.stream().filter(target -> target.status() == status).count();
    }
}

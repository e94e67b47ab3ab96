/*
 * Holds the external POI connection settings read from a data document, and refuses any document
 * whose fixed values differ from those the code expects. The codec maps snake_case keys onto the
 * record. The compact constructor then checks the versions, contract id, routing limits and
 * fallback, puts the profiles in a stable order and rejects repeated selectors. Records built
 * directly in code get the same checks as decoded ones.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record ExternalPoiConnectionDocument(
        int schemaVersion,
        int planVersion,
        String contractId,
        int maximumConnectionDistanceBlocks,
        int maximumConnectionsPerCity,
        int maximumRoutingNodes,
        ExternalPoiConnectionProfile.ConnectionType unknownSurfaceStructureFallback,
        List<ExternalPoiConnectionProfile> profiles) {
    public static final Codec<ExternalPoiConnectionDocument> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(1, 1).fieldOf("schema_version").forGetter(ExternalPoiConnectionDocument::schemaVersion),
                    Codec.intRange(1, 1).fieldOf("plan_version").forGetter(ExternalPoiConnectionDocument::planVersion),
                    Codec.STRING.fieldOf("contract_id").forGetter(ExternalPoiConnectionDocument::contractId),
                    Codec.INT.fieldOf("maximum_connection_distance_blocks")
                            .forGetter(ExternalPoiConnectionDocument::maximumConnectionDistanceBlocks),
                    Codec.INT.fieldOf("maximum_connections_per_city")
                            .forGetter(ExternalPoiConnectionDocument::maximumConnectionsPerCity),
                    Codec.INT.fieldOf("maximum_routing_nodes")
                            .forGetter(ExternalPoiConnectionDocument::maximumRoutingNodes),
                    ExternalPoiConnectionProfile.ConnectionType.CODEC
                            .fieldOf("unknown_surface_structure_fallback")
                            .forGetter(ExternalPoiConnectionDocument::unknownSurfaceStructureFallback),
                    ExternalPoiConnectionProfile.CODEC.listOf().fieldOf("profiles")
                            .forGetter(ExternalPoiConnectionDocument::profiles)
            ).apply(instance, ExternalPoiConnectionDocument::new));

    public ExternalPoiConnectionDocument {
        // intRange(1, 1) already rejects other versions while decoding. Checking again here also
        // holds records built without the codec to the same versions and the exact contract id.
        if (schemaVersion != 1 || planVersion != 1
                || !"b7_settlements:city_world/external_poi_connections_v1".equals(contractId)) {
            throw new IllegalArgumentException("unsupported external POI profile document");
        }
        // These limits are not upper bounds: each must equal exactly 1_000, 32 and 16_384. So the
        // document can only restate the values the code uses; a document setting 500, for example,
        // fails.
        if (maximumConnectionDistanceBlocks != 1_000
                || maximumConnectionsPerCity != 32
                || maximumRoutingNodes != 16_384) {
            throw new IllegalArgumentException("external POI routing gates differ from code contract");
        }
        // Only FOOTPATH_TO_PERIMETER is accepted as the fallback; any other connection type fails
        // construction.
        if (unknownSurfaceStructureFallback
                != ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER) {
            throw new IllegalArgumentException("unknown surface POIs may only receive a perimeter path");
        }
        // A null list becomes empty, and a null entry throws NullPointerException. Sorting by
        // selector, then structureTag with false before true, makes the stored order independent
        // of the document's order. toList() returns an unmodifiable list.
        profiles = profiles == null ? List.of() : profiles.stream()
                .map(value -> Objects.requireNonNull(value, "external POI profile"))
                .sorted(Comparator.comparing(ExternalPoiConnectionProfile::selector)
                        .thenComparing(ExternalPoiConnectionProfile::structureTag))
                .toList();
        HashSet<String> selectors = new HashSet<>();
        for (ExternalPoiConnectionProfile profile : profiles) {
            // The prefix keeps tag selectors apart from plain ones. A tag profile and a plain
            // profile both selecting "x" give "#x" and "=x" and may coexist. Two tag profiles for
            // "x" both give "#x", and the second add fails.
            String key = (profile.structureTag() ? "#" : "=") + profile.selector();
            if (!selectors.add(key)) {
                throw new IllegalArgumentException("duplicate external POI selector " + key);
            }
        }
    }
}

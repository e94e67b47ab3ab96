package de.quavero.settlements.runtime.api.example;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Example quest integration; every call must run on the server thread. */
public final class QuestIntegrationExample {
    private QuestIntegrationExample() {
    }

    /** Reserves the first mission POI around the origin that has a fetch candidate for the quest tier. */
    public static Optional<PoiRecord> reserveNearestFetchPoi(ServerLevel level, BlockPos questOrigin,
            int radiusBlocks, int questTier, UUID questUuid) {
        // Checked before any API lookup, so calls from the wrong thread fail without side effects.
        requireServerThread(level);
        SettlementApi api = DtcSettlementsApi.get(level.getServer());
        // The stream is lazy. reservePoi is tried only on POIs that pass the tier filter, in
        // result order, and stops at the first success. At most one POI is reserved.
        return api.findMissionPoisAround(level, questOrigin, radiusBlocks, questTier).stream()
                .filter(poi -> poi.fetchCandidates().stream().anyMatch(candidate -> candidate.supportsTier(questTier)))
                .filter(poi -> api.reservePoi(poi.poiUuid(), questUuid))
                .findFirst();
    }

    /** Activates a fetch assignment for the reserved POI. */
    public static Optional<FetchAssignment> activateFetch(ServerLevel level, PoiRecord poi, UUID questUuid,
            int questTier) {
        requireServerThread(level);
        // The always-true predicate accepts every fetch candidate.
        return new QuestSatchelMissionService().activate(level, poi.poiUuid(), questUuid, questTier, candidate -> true);
    }

    /** Finishes the fetch mission of the quest at the POI. */
    public static boolean finishFetch(ServerLevel level, UUID poiUuid, UUID questUuid) {
        requireServerThread(level);
        return new QuestSatchelMissionService().finish(level, poiUuid, questUuid);
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("DTC quest integration calls must run on the server thread");
        }
    }
}

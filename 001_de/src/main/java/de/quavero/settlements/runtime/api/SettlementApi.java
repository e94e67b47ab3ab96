/*
 * Declares the service contract for finding and registering settlements, their points of interest
 * and world anchors, for reserving POIs for a holder, and for choosing fetch targets. Some
 * external-registration and safezone operations have default bodies. getTraderSafezone returns
 * empty by default, and the three defaulted register methods throw UnsupportedOperationException.
 * An implementation must override those methods to offer the features.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface SettlementApi {
    List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos center, int maxDistance);
    List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos center, int maxDistance, int maxPresentationTier);
    Optional<PoiRecord> getPoiByUuid(UUID poiUuid);
    /**
     * Reservation and release both take the holder's UUID and report their outcome as a boolean.
     */
    boolean reservePoi(UUID poiUuid, UUID holderUuid);
    boolean releasePoi(UUID poiUuid, UUID holderUuid);
    Optional<WorldRallyAnchor> getRallyAnchor(UUID settlementUuid);
    List<WorldSleeperAnchor> getSleeperAnchors(UUID settlementUuid);
    List<WorldRoom> getRooms(UUID settlementUuid);
    List<WorldFetchCandidate> getFetchCandidates(UUID settlementUuid);
    Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid);
    /**
     * By default no safezone is reported, so callers must handle an empty result.
     */
    default Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid) {
        return Optional.empty();
    }
    default void registerExternalTraderSafezone(String stableOccurrenceId,
                                                TraderSafezoneGeometry geometry) {
        throw new UnsupportedOperationException("external trader safezones are not implemented");
    }
    /**
     * The caller supplies the hazard filter as a predicate over candidates, next to a trust tier;
     * WorldFetchCandidate.supportsTier gives the inclusive tier test for a candidate.
     */
    Optional<FetchAssignment> selectFetchCandidate(UUID settlementUuid,
                                                   UUID creatureUuid,
                                                   int trustTier,
                                                   Predicate<WorldFetchCandidate> worldHazardFilter);
    void registerSettlement(SettlementRecord settlement);
    void registerPoi(PoiRecord poi);
    ExternalMissionPoiRegistration registerExternalMissionPoi(
            UUID authorityOccurrenceUuid, String stableRouteId, PoiRecord poi);
    default ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(
            UUID settlementUuid, UUID canonicalTraderPoiUuid,
            String stablePoiId, PoiRecord poi) {
        throw new UnsupportedOperationException("regional mission POI registration is not implemented");
    }
    ExternalCapitalRegistration registerExternalCapital(
            String stableOccurrenceId, SettlementRecord settlement, PoiRecord trader);
    /**
     * The default throws, so the combined capital-and-safezone registration works only on
     * implementations that override it.
     */
    default ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(
            String stableOccurrenceId, SettlementRecord capital, PoiRecord traderPoi,
            TraderSafezoneGeometry geometry) {
        throw new UnsupportedOperationException("combined external capital safezones are not implemented");
    }
}

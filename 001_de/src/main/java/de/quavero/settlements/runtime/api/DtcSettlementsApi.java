/*
 * Exposes the settlement API over data saved with the world. get wraps a server in a small record.
 * Each API method on that record fetches the settlement index from the server again on every call.
 * Spatial queries key on the level's dimension identifier string. POI detail lookups fall back to
 * an empty Optional or list when the UUID is unknown. External registrations are rejected off the
 * server thread. The capital-with-safezone path validates the binding first, then registers the
 * capital in the index, then binds the safezone geometry and notifies the safezone service.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Builds the SavedData-backed implementation of the public API. */
public final class DtcSettlementsApi {

    /**
     * Only static entry points; no instances.
     */
    private DtcSettlementsApi() {
    }

    public static SettlementApi get(MinecraftServer server) {
        // Rejecting a null server here makes the failure happen at get rather than at the first
        // API call.
        return new SavedDataApi(Objects.requireNonNull(server, "server"));
    }

    /** Validates the safezone binding, registers the capital, then binds the safezone. */
    static ExternalCapitalRegistration registerWithSafezone(
            SettlementIndexSavedData index,
            String stableOccurrenceId,
            SettlementRecord capital,
            PoiRecord traderPoi,
            TraderSafezoneGeometry geometry,
            Runnable bindSafezone
    ) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(bindSafezone, "bind");
        // Validation runs before the index is touched, so a binding that fails validation throws
        // before any capital registration is attempted.
        TraderSafezoneSavedData.validateBinding(stableOccurrenceId, capital, traderPoi, geometry);
        // The trader POI passed here is the one the later safezone bind looks up by its stable
        // UUID.
        ExternalCapitalRegistration result = index.registerExternalCapitalRequiringSafezone(
                stableOccurrenceId, capital, traderPoi);
        // The bind must follow registration because, via the lambda in
        // registerExternalCapitalWithTraderSafezone, it looks up the capital and trader by stable
        // UUID and throws if either is absent.
        bindSafezone.run();
        return result;
    }

    /**
     * Holds only the server, so every method sees the index currently stored for that server.
     */
    private record SavedDataApi(MinecraftServer server) implements SettlementApi {

        private SettlementIndexSavedData index() {
            return SettlementIndexSavedData.get(server);
        }

        @Override
        public List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos position, int radiusBlocks) {
            // Settlements are matched by the dimension's identifier string, so a position is only
            // compared against records from the same dimension.
            return index().findSettlements(level.dimension().identifier().toString(), position, radiusBlocks);
        }

        @Override
        public List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos position, int radiusBlocks,
                int questTier) {
            return index().findPois(level.dimension().identifier().toString(), position, radiusBlocks, questTier);
        }

        @Override
        public Optional<PoiRecord> getPoiByUuid(UUID poiUuid) {
            return index().poi(poiUuid);
        }

        @Override
        public boolean reservePoi(UUID poiUuid, UUID questUuid) {
            return index().reserve(poiUuid, questUuid);
        }

        @Override
        public boolean releasePoi(UUID poiUuid, UUID questUuid) {
            return index().release(poiUuid, questUuid);
        }

        @Override
        public Optional<WorldRallyAnchor> getRallyAnchor(UUID poiUuid) {
            // Anchors flagged primary sort first, because reversing the natural Boolean order puts
            // true before false; ties fall back to ascending anchorId. For anchors (b, false), (a,
            // false), (c, true) the result is c; with no primary anchor it would be a; an unknown
            // POI or no anchors gives empty.
            return index().poi(poiUuid).flatMap(poi -> poi.rallyAnchors().stream()
                    .sorted(Comparator.comparing(WorldRallyAnchor::primary).reversed()
                            .thenComparing(WorldRallyAnchor::anchorId))
                    .findFirst());
        }

        @Override
        public List<WorldSleeperAnchor> getSleeperAnchors(UUID poiUuid) {
            // An unknown POI yields an empty list rather than an error; the same holds for rooms
            // and fetch candidates below.
            return index().poi(poiUuid).map(PoiRecord::sleeperAnchors).orElse(List.of());
        }

        @Override
        public List<WorldRoom> getRooms(UUID poiUuid) {
            return index().poi(poiUuid).map(PoiRecord::rooms).orElse(List.of());
        }

        @Override
        public List<WorldFetchCandidate> getFetchCandidates(UUID poiUuid) {
            return index().poi(poiUuid).map(PoiRecord::fetchCandidates).orElse(List.of());
        }

        @Override
        public Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid) {
            // A settlement without a trader POI UUID maps to empty instead of passing null to the
            // POI lookup.
            return index().settlement(settlementUuid)
                    .map(SettlementRecord::traderPoiUuid)
                    .flatMap(id -> id == null ? Optional.empty() : index().poi(id))
                    .map(PoiRecord::traderAnchor);
        }

        @Override
        public Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid) {
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            // When find returns null, no safezone data exists, so the result is empty rather than
            // an exception.
            TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
            return data == null ? Optional.empty()
                    : data.state(settlementUuid).map(TraderSafezoneSavedData.View::geometry);
        }

        @Override
        public void registerExternalTraderSafezone(
                String stableOccurrenceId,
                TraderSafezoneGeometry geometry
        ) {
            // The thread check precedes the index lookups and the saved-data bind.
            if (!server.isSameThread()) {
                throw new IllegalStateException("external trader safezones require the Minecraft server thread");
            }
            // Both UUIDs are derived deterministically from the occurrence ID, and a malformed or
            // over-long ID throws IllegalArgumentException here.
            UUID settlement = ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId);
            UUID trader = ExternalCapitalRegistration.stableTraderPoiUuid(stableOccurrenceId);
            SettlementRecord capital = index().settlement(settlement).orElseThrow(
                    () -> new IllegalStateException("safezone capital is not registered"));
            PoiRecord poi = index().poi(trader).orElseThrow(
                    () -> new IllegalStateException("safezone canonical trader is not registered"));
            // The geometry is persisted first, and the service is only notified after the bind
            // succeeds.
            TraderSafezoneSavedData.get(server).bind(stableOccurrenceId, capital, poi, geometry);
            TraderSafezoneService.onGeometryBound(server);
        }

        @Override
        public Optional<FetchAssignment> selectFetchCandidate(
                UUID poiUuid,
                UUID questUuid,
                int questTier,
                Predicate<WorldFetchCandidate> currentlyValid
        ) {
            return index().selectFetch(poiUuid, questUuid, questTier, currentlyValid);
        }

        @Override
        public void registerSettlement(SettlementRecord settlement) {
            index().registerSettlement(settlement);
        }

        @Override
        public void registerPoi(PoiRecord poi) {
            index().registerPoi(poi);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalMissionPoi(
                UUID settlementUuid, String stablePoiId, PoiRecord poi) {
            // Each external registration path repeats this server-thread guard before delegating
            // to the index.
            if (!server.isSameThread()) {
                throw new IllegalStateException("external mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalMissionPoi(settlementUuid, stablePoiId, poi);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(
                UUID settlementUuid, UUID canonicalTraderPoiUuid, String stablePoiId, PoiRecord poi) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external regional mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalRegionalMissionPoi(
                    settlementUuid, canonicalTraderPoiUuid, stablePoiId, poi);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapital(
                String stableOccurrenceId, SettlementRecord capital, PoiRecord traderPoi) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external capitals may only be registered on the Minecraft server thread");
            }
            return index().registerExternalCapital(stableOccurrenceId, capital, traderPoi);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(
                String stableOccurrenceId,
                SettlementRecord capital,
                PoiRecord traderPoi,
                TraderSafezoneGeometry geometry
        ) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external capital safezones require the Minecraft server thread");
            }
            // The lambda calls back into registerExternalTraderSafezone. That method repeats the
            // thread check and re-reads the capital and trader just registered, so the bind sees
            // the index state written by this call.
            return registerWithSafezone(index(), stableOccurrenceId, capital, traderPoi, geometry,
                    () -> registerExternalTraderSafezone(stableOccurrenceId, geometry));
        }
    }
}

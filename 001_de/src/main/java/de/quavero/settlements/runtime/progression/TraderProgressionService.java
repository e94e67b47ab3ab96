/*
 * Resolves a player's trader-tier progression on a server whose overworld runs the V10 city chunk
 * generator, and keeps the stored progression consistent with the indexed MacroPlan trader chain.
 * Every public entry point first builds a Context from the generator's bound zone layout, the
 * runtime biome progression catalog and the resolved trader chain. When any of these is missing,
 * the entry point returns an inactive, empty or ineligible result. Counting, claiming, route
 * completion and repair are delegated to TraderProgressionSavedData, with this class supplying
 * thresholds and tier-to-settlement mappings. Successful claims grant a dtc_core protection and
 * then reconcile all claims. Stored routes that disagree with the chain raise
 * IllegalStateException.
 */
package de.quavero.settlements.runtime.progression;

import de.morau.dtccore.api.ProtectionApi;
import de.morau.dtccore.api.ProtectionType;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.B7Auftrag;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pure server-side progression authority. It never touches Fabric rendering
 * classes and transfers protection strictly through dtc_core.
 */
public final class TraderProgressionService {
    /**
     * True only when a full Context can be built, so callers can gate progression features without
     * handling the inactive cases themselves.
     */
    public boolean active(MinecraftServer server) {
        return context(server).isPresent();
    }

    /**
     * Builds the snapshot a trader interaction shows. It returns the fixed inactive view when the
     * world has no progression context.
     */
    public PlayerView view(ServerPlayer player, UUID interactingSettlement) {
        Optional<Context> context = context(player.level().getServer());
        if (context.isEmpty()) {
            return PlayerView.inactive();
        }
        Context resolved = context.orElseThrow();
        TraderProgressionSavedData.PlayerProgress progress = TraderProgressionSavedData.get(player.level().getServer())
                .player(player.getUUID());
        // Tier 6 is the final unlock and has no zone, so zoneForTier would throw on it. A tier-6
        // player is therefore shown tier 5's count and threshold.
        int sourceTier = Math.min(5, progress.highestUnlockedTier());
        BiomeProgressionDefinition.ZoneDefinition sourceZone = zoneForTier(resolved.progression(), sourceTier);
        int threshold = sourceZone.missionThreshold();
        // Null unless every eligibleForOffer condition holds for the source zone and this
        // settlement.
        RouteOffer routeOffer = availableRoute(resolved, progress, interactingSettlement, sourceZone).orElse(null);
        // Null without a stored route. A stored route that does not match the chain throws here
        // instead of being shown.
        ActiveRouteView activeRoute = activeRouteView(resolved, progress).orElse(null);
        return new PlayerView(true, progress.highestUnlockedTier(), progress.responsibleTraderTier(),
                progress.missionCount(sourceTier), threshold, routeOffer, activeRoute,
                progress.highestUnlockedTier() >= resolved.progression().definition().finalUnlockTier());
    }

    /** Counts only successful normal missions whose tier does not exceed the player's unlocked tier. */
    public TraderProgressionSavedData.MissionCountResult recordSuccessfulNormalMission(
            ServerPlayer player, UUID missionUuid, MissionRewardService.MissionType missionType, int authoritativeTier) {
        MinecraftServer server = player.level().getServer();
        Context context = context(server).orElse(null);
        // Missions rejected before storage is consulted report INELIGIBLE with values 0 and 1.
        if (context == null || !isCountableNormalMission(missionType, authoritativeTier)) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE, 0, 1);
        }
        TraderProgressionSavedData data = TraderProgressionSavedData.get(server);
        int progressionTier = data.player(player.getUUID()).highestUnlockedTier();
        // Players at tier 6 no longer accumulate counts, and a mission above the unlocked tier is
        // refused. For example, unlocked 2 with mission tier 3 is INELIGIBLE and reports the
        // current tier-2 count. The 1..6 guard keeps missionCount from being asked for tiers
        // outside that range.
        if (progressionTier >= 6 || authoritativeTier > progressionTier) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE,
                    progressionTier >= 1 && progressionTier <= 6
                            ? data.player(player.getUUID()).missionCount(progressionTier) : 0, 1);
        }
        // The threshold comes from the zone of the player's unlocked tier, not the mission's tier.
        // With unlocked 3, a tier-1 mission is measured against zone 3's threshold.
        int threshold = zoneForTier(context.progression(), progressionTier).missionThreshold();
        return data.countSuccessfulMission(player.getUUID(), missionUuid, authoritativeTier, threshold);
    }

    /**
     * Open-trade-route missions never count, and neither do tiers outside 1..5, which includes the
     * final tier 6.
     */
    static boolean isCountableNormalMission(MissionRewardService.MissionType missionType, int authoritativeTier) {
        return missionType != MissionRewardService.MissionType.OPEN_TRADE_ROUTE
                && authoritativeTier >= 1 && authoritativeTier <= 5;
    }

    public ClaimOutcome claim(ServerPlayer player, UUID interactingSettlement, String requestedClaimId) {
        MinecraftServer server = player.level().getServer();
        Context context = context(server).orElse(null);
        if (context == null) {
            return new ClaimOutcome(ClaimStatus.INACTIVE_WORLD, false);
        }
        // Finds the zone by claim id. A null or unknown id matches nothing and yields UNAVAILABLE
        // before storage is touched.
        BiomeProgressionDefinition.ZoneDefinition zone = context.progression().definition().zones().stream()
                .filter(candidate -> candidate.claimId().equals(requestedClaimId)).findFirst().orElse(null);
        if (zone == null) {
            return new ClaimOutcome(ClaimStatus.UNAVAILABLE, false);
        }
        UUID sourceSettlement = settlementForTier(context.chain(), zone.tier());
        // A claim is accepted only at the settlement the chain assigns to the zone's own tier.
        if (!sourceSettlement.equals(interactingSettlement)) {
            return new ClaimOutcome(ClaimStatus.WRONG_TRADER, false);
        }
        // The last zone has no route target, so the target is null and the tier-6 chain lookup is
        // skipped.
        UUID targetSettlement = zone.routeTarget() == null
                ? null : settlementForTier(context.chain(), zone.unlockedTier());
        TraderProgressionSavedData data = TraderProgressionSavedData.get(server);
        TraderProgressionSavedData.ClaimResult result = data.claim(player.getUUID(), zone.claimId(), zone.tier(),
                zone.unlockedTier(), zone.missionThreshold(), sourceSettlement, targetSettlement);
        // Only CLAIMED and ALREADY_CLAIMED go on to grant protection. A repeated claim therefore
        // grants the protection again, while every other stored status is translated without side
        // effects.
        if (result.status() != TraderProgressionSavedData.ClaimStatus.CLAIMED
                && result.status() != TraderProgressionSavedData.ClaimStatus.ALREADY_CLAIMED) {
            return new ClaimOutcome(map(result.status()), false);
        }
        boolean protectionGranted = grantProtection(player, zone.protectionUnlock());
        // Runs after the grant so that every other claimed zone is also repaired and its
        // protection granted again.
        reconcile(player);
        return new ClaimOutcome(result.status() == TraderProgressionSavedData.ClaimStatus.CLAIMED
                ? ClaimStatus.CLAIMED : ClaimStatus.ALREADY_CLAIMED, protectionGranted);
    }

    /** Completes the persisted route after checking it against the indexed trader chain. */
    public TraderProgressionSavedData.RouteCompletionResult completeRouteAtTrader(
            ServerPlayer player, UUID interactingSettlement) {
        MinecraftServer server = player.level().getServer();
        Context context = context(server).orElse(null);
        if (context == null) {
            return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        }
        TraderProgressionSavedData data = TraderProgressionSavedData.get(server);
        TraderProgressionSavedData.ActiveRoute active = data.player(player.getUUID()).activeRoute();
        if (active == null) {
            return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        }
        // A stored route that does not match the chain throws here, before completeRoute can
        // change the saved data.
        requireCanonicalRoute(context.chain(), active);
        return data.completeRoute(player.getUUID(), interactingSettlement);
    }

    /** Repairs the stored state of every claimed zone and grants its protection again. */
    public void reconcile(ServerPlayer player) {
        Context context = context(player.level().getServer()).orElse(null);
        if (context == null) {
            return;
        }
        TraderProgressionSavedData data = TraderProgressionSavedData.get(player.level().getServer());
        TraderProgressionSavedData.PlayerProgress progress = data.player(player.getUUID());
        // Walks the definition's zones in order and skips the ones this player has not claimed.
        for (BiomeProgressionDefinition.ZoneDefinition zone : context.progression().definition().zones()) {
            if (!progress.claimed(zone.claimId())) {
                continue;
            }
            UUID source = settlementForTier(context.chain(), zone.tier());
            UUID target = zone.routeTarget() == null ? null : settlementForTier(context.chain(), zone.unlockedTier());
            // Source and target are recomputed from the current chain, so the stored settlements
            // are rewritten to match it.
            data.repairClaim(player.getUUID(), zone.claimId(), zone.tier(), zone.unlockedTier(), source, target);
            grantProtection(player, zone.protectionUnlock());
            // Re-reads the progress so later iterations check claims against the state written by
            // repairClaim.
            progress = data.player(player.getUUID());
        }
    }

    /**
     * Points at the target trader of the stored route, flagged as a route target. The route is
     * validated against the chain first.
     */
    public Optional<MarkerView> activeRouteMarker(ServerPlayer player) {
        Context context = context(player.level().getServer()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        TraderProgressionSavedData.ActiveRoute route = TraderProgressionSavedData.get(player.level().getServer())
                .player(player.getUUID()).activeRoute();
        if (route == null) {
            return Optional.empty();
        }
        requireCanonicalRoute(context.chain(), route);
        return Optional.of(markerForTier(context, route.targetTier(), true));
    }

    public Optional<MarkerView> responsibleTraderMarker(ServerPlayer player) {
        Context context = context(player.level().getServer()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        int tier = TraderProgressionSavedData.get(player.level().getServer())
                .player(player.getUUID()).responsibleTraderTier();
        // Relies on the stored responsible tier having a zone and a trader in the chain;
        // zoneForTier throws otherwise.
        return Optional.of(markerForTier(context, tier, false));
    }

    public Optional<MarkerView> markerForSettlement(ServerPlayer player, UUID settlementUuid) {
        Context context = context(player.level().getServer()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        // Empty when the settlement hosts no trader in the chain.
        return context.chain().trader(settlementUuid).map(trader -> marker(context, trader, false));
    }

    /**
     * Accepts tiers 1..6. Tier 6 missions are placed at the tier-5 settlement, because the chain
     * has no tier-6 trader lookup here.
     */
    public Optional<UUID> missionSettlement(MinecraftServer server, int missionTier) {
        if (missionTier < 1 || missionTier > 6) {
            return Optional.empty();
        }
        return context(server).map(value -> settlementForTier(value.chain(), Math.min(5, missionTier)));
    }

    /**
     * Maps a tier to the settlement of the chain's trader for that tier; all source and target
     * identities are derived this way.
     */
    static UUID settlementForTier(MacroPlanTraderChain.Chain chain, int tier) {
        return chain.traderForTier(tier).settlementUuid();
    }

    /**
     * Compares the stored source and target settlements with the ones the chain currently gives
     * for the stored tiers.
     */
    private static void requireCanonicalRoute(
            MacroPlanTraderChain.Chain chain, TraderProgressionSavedData.ActiveRoute route) {
        UUID source = settlementForTier(chain, route.sourceTier());
        UUID target = settlementForTier(chain, route.targetTier());
        if (!source.equals(route.sourceSettlement()) || !target.equals(route.targetSettlement())) {
            throw new IllegalStateException("persisted route identity differs from the indexed V10 MacroPlan trader chain");
        }
    }

    private static Optional<RouteOffer> availableRoute(Context context,
            TraderProgressionSavedData.PlayerProgress progress, UUID interactingSettlement,
            BiomeProgressionDefinition.ZoneDefinition zone) {
        // The source settlement is derived from the zone's tier so the offer appears only at that
        // trader.
        UUID source = settlementForTier(context.chain(), zone.tier());
        if (!eligibleForOffer(progress, zone, interactingSettlement, source)) {
            return Optional.empty();
        }
        // The final zone offers a claim without a route marker, since it has no route target.
        MarkerView target = zone.routeTarget() == null ? null : markerForTier(context, zone.unlockedTier(), true);
        return Optional.of(new RouteOffer(zone.claimId(), zone.tier(), zone.unlockedTier(),
                zone.missionThreshold(), target));
    }

    /**
     * Example: responsible tier 2, no active route, 8 tier-2 missions against a threshold of 8,
     * tier-2 claim not yet taken, talking to the tier-2 settlement. That is eligible; with 7
     * missions, or any active route, it is not.
     */
    static boolean eligibleForOffer(TraderProgressionSavedData.PlayerProgress progress,
            BiomeProgressionDefinition.ZoneDefinition zone, UUID interactingSettlement, UUID sourceSettlement) {
        return progress.highestUnlockedTier() <= 5
                && progress.activeRoute() == null
                && progress.responsibleTraderTier() == zone.tier()
                && progress.missionCount(zone.tier()) >= zone.missionThreshold()
                && !progress.claimedIds().contains(zone.claimId())
                && sourceSettlement.equals(interactingSettlement);
    }

    private static Optional<ActiveRouteView> activeRouteView(Context context,
            TraderProgressionSavedData.PlayerProgress progress) {
        TraderProgressionSavedData.ActiveRoute route = progress.activeRoute();
        if (route == null) {
            return Optional.empty();
        }
        requireCanonicalRoute(context.chain(), route);
        return Optional.of(new ActiveRouteView(route.sourceTier(), route.targetTier(),
                markerForTier(context, route.targetTier(), true)));
    }

    /**
     * Looks up the trader by tier and delegates to marker.
     */
    private static MarkerView markerForTier(Context context, int tier, boolean routeTarget) {
        return marker(context, context.chain().traderForTier(tier), routeTarget);
    }

    /**
     * The display name and symbol come from the zone of the trader's own tier. The position comes
     * from the trader's anchor.
     */
    private static MarkerView marker(Context context, MacroPlanTraderChain.Trader trader, boolean routeTarget) {
        BiomeProgressionDefinition.ZoneDefinition zone = zoneForTier(context.progression(), trader.tier());
        // The key is built from the trader entity's UUID, so it stays the same for each trader.
        String key = "b7_settlements:trader/" + trader.traderEntityUuid();
        return new MarkerView(key, trader.settlementUuid(), B7Auftrag.haendlerName(zone.marker()),
                zone.marker().symbol().name(), trader.tier(), trader.anchor().position(), routeTarget);
    }

    private static BiomeProgressionDefinition.ZoneDefinition zoneForTier(
            BiomeProgressionCatalog.Snapshot progression, int tier) {
        return progression.definition().zones().stream().filter(zone -> zone.tier() == tier).findFirst()
                .orElseThrow(() -> new IllegalStateException("progression has no zone for tier " + tier));
    }

    /**
     * Returns false without calling dtc_core when the zone unlocks no protection. Otherwise it
     * returns whatever ProtectionApi.grant reports.
     */
    private static boolean grantProtection(ServerPlayer player, BiomeProgressionDefinition.ProtectionUnlock unlock) {
        if (unlock == null) {
            return false;
        }
        // Exhaustive switch, so a new ProtectionUnlock constant fails compilation until it is
        // mapped.
        ProtectionType type = switch (unlock) {
            case SMOKE -> ProtectionType.SMOKE_FILTER;
            case HEAT -> ProtectionType.HEAT_PROTECTION;
            case COLD -> ProtectionType.COLD_PROTECTION;
            case RADIATION -> ProtectionType.RADIATION_PROTECTION;
        };
        return ProtectionApi.grant(player, type);
    }

    /**
     * Translates storage statuses one to one. INACTIVE_WORLD and UNAVAILABLE arise only in this
     * class.
     */
    private static ClaimStatus map(TraderProgressionSavedData.ClaimStatus status) {
        return switch (status) {
            case CLAIMED -> ClaimStatus.CLAIMED;
            case ALREADY_CLAIMED -> ClaimStatus.ALREADY_CLAIMED;
            case NOT_READY -> ClaimStatus.NOT_READY;
            case WRONG_TIER -> ClaimStatus.WRONG_TIER;
            case WRONG_TRADER -> ClaimStatus.WRONG_TRADER;
            case ACTIVE_ROUTE -> ClaimStatus.ACTIVE_ROUTE;
        };
    }

    /**
     * Only the V10 city generator supports progression. Any other overworld generator yields an
     * empty result.
     */
    private static Optional<Context> context(MinecraftServer server) {
        if (server.overworld().getChunkSource().getGenerator()
                instanceof DtcCityWorldV10ChunkGenerator generator) {
            ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
            if (layout == null) {
                return Optional.empty();
            }
            final BiomeProgressionCatalog.Snapshot progression;
            try {
                // A missing catalog context is reported as IllegalStateException and treated as an
                // inactive world rather than propagated.
                progression = RuntimeCatalogContexts.get().require(server.overworld()).biomeProgression();
            } catch (IllegalStateException exception) {
                return Optional.empty();
            }
            // The loaded definition's hash must equal the hash the zone layout was bound with, so
            // tiers and claims match the generated world.
            if (!progression.loaded() || !progression.definitionHash().equals(layout.progressionHash())) {
                return Optional.empty();
            }
            // Unlike the checks above, a loaded definition that breaks the V10 shape throws
            // instead of disabling progression.
            requireV10ProgressionContract(progression);
            // Still empty when the trader chain cannot be resolved for this server.
            return MacroPlanTraderChain.resolve(server)
                    .map(chain -> new Context(progression, chain));
        }
        return Optional.empty();
    }

    /**
     * Enforces exactly five zones in MacroZone progression order, with final unlock tier 6.
     */
    private static void requireV10ProgressionContract(BiomeProgressionCatalog.Snapshot progression) {
        List<BiomeProgressionDefinition.ZoneDefinition> zones = progression.definition().zones();
        if (zones.size() != 5 || progression.definition().finalUnlockTier() != 6) {
            throw new IllegalStateException("V10 progression must contain five MacroPlan tiers and final Tier 6");
        }
        for (int index = 0; index < zones.size(); index++) {
            BiomeProgressionDefinition.ZoneDefinition zone = zones.get(index);
            MacroZone expected = MacroZone.progressionOrder().get(index);
            // At index 0 the zone must be tier 1, unlock tier 2, and target the progression zone
            // id of the second MacroZone. At index 4 it must be tier 5, unlock tier 6, and have no
            // route target.
            boolean routeMatches = index == 4
                    ? zone.routeTarget() == null
                    : zone.routeTarget() == MacroZone.progressionOrder().get(index + 1).progressionZoneId();
            if (zone.tier() != index + 1
                    || MacroZone.fromProgressionZone(zone.zoneId()) != expected
                    || zone.unlockedTier() != index + 2
                    || !routeMatches) {
                throw new IllegalStateException(
                        "progression definition differs from the V10 MacroPlan order at tier " + (index + 1));
            }
        }
    }

    /**
     * The outcomes a trader claim reports, covering the storage outcomes plus the two produced
     * only by this service.
     */
    public enum ClaimStatus {
        CLAIMED, ALREADY_CLAIMED, NOT_READY, WRONG_TIER, WRONG_TRADER,
        ACTIVE_ROUTE, INACTIVE_WORLD, UNAVAILABLE
    }

    public record ClaimOutcome(ClaimStatus status, boolean protectionGranted) {
        /**
         * ALREADY_CLAIMED counts as success because the claim still holds and protection was
         * requested again.
         */
        public boolean success() {
            return status == ClaimStatus.CLAIMED || status == ClaimStatus.ALREADY_CLAIMED;
        }
    }

    /**
     * progress and threshold belong to the player's unlocked tier clamped to 5. routeOffer and
     * activeRoute may be null.
     */
    public record PlayerView(boolean progressionActive, int highestUnlockedTier, int responsibleTraderTier,
                             int progress, int threshold, RouteOffer routeOffer,
                             ActiveRouteView activeRoute, boolean finalTierUnlocked) {
        /**
         * Tiers 1, count 0 and threshold 1, with progression inactive.
         */
        private static PlayerView inactive() {
            return new PlayerView(false, 1, 1, 0, 1, null, null, false);
        }
    }

    public record RouteOffer(String claimId, int sourceTier, int unlockedTier, int threshold,
                             MarkerView target) {
    }

    public record ActiveRouteView(int sourceTier, int targetTier, MarkerView target) {
    }

    public record MarkerView(String targetKey, UUID settlementUuid, String name, String symbol, int tier,
                             WorldPoint position, boolean routeTarget) {
    }

    /**
     * Holds the validated catalog snapshot and trader chain. It is rebuilt on each call and not
     * cached.
     */
    private record Context(BiomeProgressionCatalog.Snapshot progression, MacroPlanTraderChain.Chain chain) {
    }
}

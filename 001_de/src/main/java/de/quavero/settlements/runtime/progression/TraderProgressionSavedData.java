/*
 * Stores per-player trader progression as saved data whose codec maps the whole state to and from
 * one JSON string. Each player's PlayerProgress is an immutable record; the synchronized
 * operations read it via player(), check their rules, build a replacement through a with* method
 * that raises the revision, put it in the map and call setDirty. The intended flow is:
 * countSuccessfulMission raises the count at the current tier, claim unlocks the next tier and may
 * open a route to a target settlement, and completeRoute at that target moves the responsible
 * trader tier up. Decode failures produce an instance built from the raw text and failure, whose
 * text encode returns unchanged when its origin is QUARANTINED.
 */
package de.quavero.settlements.runtime.progression;

import com.mojang.serialization.Codec;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Versioned saved data for per-player trader progression, routes and idempotent mission counting. */
public final class TraderProgressionSavedData extends GuardedTraderSavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Six tiers; mission counts are held in a list indexed by tier minus one.
     */
    private static final int TIER_SLOTS = 6;
    private static final Codec<TraderProgressionSavedData> CODEC =
        Codec.STRING.xmap(TraderProgressionSavedData::decode, TraderProgressionSavedData::encode);
    public static final SavedDataType<TraderProgressionSavedData> TYPE = new SavedDataType<>(
        DtcSettlements.id("trader_progression"),
        TraderSavedDataAccess::rejectDefaultFactory,
        CODEC,
        null
    );

    /**
     * Only players with a stored change appear here; everyone else is reported by player() as the
     * initial state.
     */
    private final Map<UUID, PlayerProgress> players = new HashMap<>();

    public TraderProgressionSavedData() {
    }

    private TraderProgressionSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
    }

    private TraderProgressionSavedData(String raw, RuntimeException failure) {
        super(raw, failure);
    }

    /**
     * Rejects any schema other than CURRENT_SCHEMA_VERSION and any player UUID that appears twice;
     * decode turns these exceptions into the failure-constructor path.
     */
    private TraderProgressionSavedData(Persistence persistence) {
        super(GuardedTraderSavedData.Origin.DECODED_VALID);
        if (persistence.schemaVersion() != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported trader progression schema " + persistence.schemaVersion());
        }
        persistence.players().forEach(progress -> {
            if (players.putIfAbsent(progress.playerUuid(), progress) != null) {
                throw new IllegalArgumentException("duplicate persisted trader progression player");
            }
        });
    }

    public static TraderProgressionSavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderProgressionSavedData::new);
    }

    public synchronized PlayerProgress player(UUID playerUuid) {
        requireUsable();
        // The initial state is returned without being stored, so merely reading a player never
        // marks the data dirty.
        return players.getOrDefault(playerUuid, PlayerProgress.initial(playerUuid));
    }

    /** Counts only the still-responsible Trader tier; UUID replay is an idempotent no-op. */
    public synchronized MissionCountResult countSuccessfulMission(
        UUID playerUuid,
        UUID missionUuid,
        int missionTier,
        int threshold
    ) {
        requireUsable();
        Objects.requireNonNull(playerUuid, "player UUID");
        Objects.requireNonNull(missionUuid, "mission UUID");
        if (threshold <= 0) throw new IllegalArgumentException("mission threshold must be positive");
        PlayerProgress current = player(playerUuid);
        int progressionTier = current.highestUnlockedTier();
        // The replay check comes before eligibility, so a mission UUID already counted returns
        // DUPLICATE even if the player's state has since changed.
        if (current.countedMissionIds().contains(missionUuid)) {
            return new MissionCountResult(
                MissionCountStatus.DUPLICATE,
                progressionTier >= 1 && progressionTier <= TIER_SLOTS
                    ? current.missionCount(progressionTier)
                    : 0,
                threshold
            );
        }
        // Missions count only when below tier 6, with no open route, with the responsible trader
        // at the highest unlocked tier, and with missionTier in 1..that tier. Example: highest 3,
        // responsible 3, missionTier 2 is counted, and it is counted at tier 3, not tier 2.
        if (progressionTier >= TIER_SLOTS || current.activeRoute() != null
            || current.responsibleTraderTier() != progressionTier
            || missionTier < 1 || missionTier > progressionTier) {
            return new MissionCountResult(
                MissionCountStatus.INELIGIBLE,
                progressionTier >= 1 && progressionTier <= TIER_SLOTS
                    ? current.missionCount(progressionTier)
                    : 0,
                threshold
            );
        }
        int before = current.missionCount(progressionTier);
        // The count is capped at threshold: with threshold 5, before 5 stays 5, and before 7 (a
        // count above a lowered threshold) becomes 5.
        int after = before >= threshold ? threshold : before + 1;
        // The mission UUID is recorded even when the count was already capped, so a replay of it
        // returns DUPLICATE.
        players.put(playerUuid, current.withMissionCount(progressionTier, after, missionUuid));
        setDirty();
        return new MissionCountResult(MissionCountStatus.COUNTED, after, threshold);
    }

    public synchronized ClaimResult claim(
        UUID playerUuid,
        String claimId,
        int sourceTier,
        int unlockedTier,
        int threshold,
        UUID sourceSettlement,
        UUID targetSettlement
    ) {
        requireUsable();
        String normalizedClaim = normalizeClaim(claimId);
        Objects.requireNonNull(sourceSettlement, "source settlement");
        // Accepts only sourceTier 1..5 with unlockedTier exactly sourceTier + 1, e.g. 2 to 3.
        if (sourceTier < 1 || sourceTier >= TIER_SLOTS || unlockedTier != sourceTier + 1) {
            throw new IllegalArgumentException("claim tiers must advance exactly one step");
        }
        if (threshold <= 0) throw new IllegalArgumentException("claim threshold must be positive");
        PlayerProgress current = player(playerUuid);
        // Checks run in a fixed priority: an already-recorded claim id wins over every other
        // status, then an open route, tier mismatch, trader mismatch and insufficient missions.
        if (current.claimedIds().contains(normalizedClaim)) {
            return new ClaimResult(ClaimStatus.ALREADY_CLAIMED, current);
        }
        if (current.activeRoute() != null) return new ClaimResult(ClaimStatus.ACTIVE_ROUTE, current);
        if (current.highestUnlockedTier() != sourceTier) return new ClaimResult(ClaimStatus.WRONG_TIER, current);
        if (current.responsibleTraderTier() != sourceTier) {
            return new ClaimResult(ClaimStatus.WRONG_TRADER, current);
        }
        if (current.missionCount(sourceTier) < threshold) return new ClaimResult(ClaimStatus.NOT_READY, current);
        // A null target opens no route and leaves the responsible tier at sourceTier. With a
        // target, ActiveRoute throws for sourceTier 5 (its tiers stop at 5) and for a target equal
        // to sourceSettlement.
        ActiveRoute route = targetSettlement == null
            ? null
            : new ActiveRoute(sourceTier, unlockedTier, sourceSettlement, targetSettlement, normalizedClaim);
        // The new record passes the route invariant because the checks above guarantee responsible
        // tier equals sourceTier and the new highest tier equals unlockedTier.
        PlayerProgress updated = current.withClaim(normalizedClaim, unlockedTier, route);
        players.put(playerUuid, updated);
        setDirty();
        return new ClaimResult(ClaimStatus.CLAIMED, updated);
    }

    public synchronized RouteCompletionResult completeRoute(UUID playerUuid, UUID interactingSettlement) {
        requireUsable();
        PlayerProgress current = player(playerUuid);
        ActiveRoute route = current.activeRoute();
        if (route == null) return RouteCompletionResult.NO_ACTIVE_ROUTE;
        // A null interactingSettlement never equals the target, so it yields WRONG_TRADER.
        if (!route.targetSettlement().equals(interactingSettlement)) {
            return RouteCompletionResult.WRONG_TRADER;
        }
        // The responsible tier becomes the route's target tier and the route is cleared, which
        // lets missions count again at the new tier.
        players.put(playerUuid, current.withCompletedRoute());
        setDirty();
        return RouteCompletionResult.COMPLETED;
    }

    /** Repairs the tier and route of an already-recorded claim without re-requiring mission progress. */
    public synchronized boolean repairClaim(
        UUID playerUuid,
        String claimId,
        int sourceTier,
        int unlockedTier,
        UUID sourceSettlement,
        UUID targetSettlement
    ) {
        requireUsable();
        PlayerProgress current = player(playerUuid);
        String normalizedClaim = normalizeClaim(claimId);
        if (!current.claimedIds().contains(normalizedClaim)) return false;
        // The repaired tier is never lower than the stored highest tier.
        int repairedTier = Math.max(current.highestUnlockedTier(), unlockedTier);
        ActiveRoute repairedRoute = current.activeRoute();
        // A route is rebuilt only when none is open and the responsible trader is below the
        // unlocked tier. Example: responsible 2, highest 2, no route, repair 2 to 3 with a target
        // gives highest 3 and a 2-to-3 route; the record constructor rejects the result when route
        // and tiers do not line up.
        if (targetSettlement != null
            && current.responsibleTraderTier() < unlockedTier
            && repairedRoute == null) {
            repairedRoute = new ActiveRoute(
                sourceTier,
                unlockedTier,
                sourceSettlement,
                targetSettlement,
                normalizedClaim
            );
        }
        // Nothing is stored or dirtied when neither tier nor route would change, and the caller
        // gets false.
        if (repairedTier == current.highestUnlockedTier()
            && Objects.equals(repairedRoute, current.activeRoute())) {
            return false;
        }
        players.put(playerUuid, current.withRepair(repairedTier, repairedRoute));
        setDirty();
        return true;
    }

    static Codec<TraderProgressionSavedData> codecForTests() {
        return CODEC;
    }

    /**
     * Quarantined data writes back exactly the text it was decoded from, before requireUsable is
     * reached.
     */
    String encode() {
        if (persistenceOrigin() == GuardedTraderSavedData.Origin.QUARANTINED) return preservedQuarantine();
        requireUsable();
        return DtcJson.toJson(new Persistence(
            CURRENT_SCHEMA_VERSION,
            players.values().stream()
                .sorted(Comparator.comparing(PlayerProgress::playerUuid))
                .toList()
        ));
    }

    /**
     * Every RuntimeException from parsing or from the validating constructor is caught and turned
     * into a failure-constructed instance instead of propagating.
     */
    static TraderProgressionSavedData decode(String json) {
        try {
            Persistence persistence = TraderSavedDataJson.decodeProgression(json, Persistence.class);
            return new TraderProgressionSavedData(persistence);
        } catch (RuntimeException failure) {
            return new TraderProgressionSavedData(json, failure);
        }
    }

    private static String normalizeClaim(String value) {
        // Null becomes an empty string and then fails the pattern; " Foo:Bar " normalizes to
        // "foo:bar", and only the path part after the colon may contain slashes.
        String normalized = Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("claim id must be a namespaced resource id");
        }
        return normalized;
    }

    /**
     * Produces exactly six counts: missing or null entries become 0, negatives are raised to 0 and
     * extra entries are dropped, so [3, null, -2] becomes [3, 0, 0, 0, 0, 0].
     */
    private static List<Integer> normalizeCounts(List<Integer> values) {
        ArrayList<Integer> normalized = new ArrayList<>(TIER_SLOTS);
        for (int tier = 0; tier < TIER_SLOTS; tier++) {
            Integer value = values != null && tier < values.size() ? values.get(tier) : Integer.valueOf(0);
            normalized.add(Math.max(0, Objects.requireNonNullElse(value, 0)));
        }
        return List.copyOf(normalized);
    }

    /**
     * Lets the compact constructor accept null lists as empty.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    public enum MissionCountStatus {
        COUNTED,
        DUPLICATE,
        INELIGIBLE
    }

    public enum ClaimStatus {
        CLAIMED,
        ALREADY_CLAIMED,
        NOT_READY,
        WRONG_TIER,
        WRONG_TRADER,
        ACTIVE_ROUTE
    }

    public enum RouteCompletionResult {
        COMPLETED,
        NO_ACTIVE_ROUTE,
        WRONG_TRADER
    }

    public record MissionCountResult(MissionCountStatus status, int progress, int threshold) {
    }

    public record ClaimResult(ClaimStatus status, PlayerProgress progress) {
    }

    public record PlayerProgress(
        UUID playerUuid,
        int highestUnlockedTier,
        int responsibleTraderTier,
        List<Integer> missionCounts,
        List<UUID> countedMissionIds,
        List<String> claimedIds,
        ActiveRoute activeRoute,
        long revision
    ) {
        /**
         * Enforces highest tier 1..6 and responsible tier from 1 up to the lesser of 5 and the
         * highest tier, then normalizes the lists and revision.
         */
        public PlayerProgress {
            Objects.requireNonNull(playerUuid, "player UUID");
            if (highestUnlockedTier < 1 || highestUnlockedTier > TIER_SLOTS) {
                throw new IllegalArgumentException("highest unlocked tier must be 1..6");
            }
            if (responsibleTraderTier < 1 || responsibleTraderTier > Math.min(5, highestUnlockedTier)) {
                throw new IllegalArgumentException("responsible trader tier is outside reached progression");
            }
            missionCounts = normalizeCounts(missionCounts);
            // Duplicate mission ids are dropped while keeping first-seen order.
            countedMissionIds = List.copyOf(new LinkedHashSet<>(safe(countedMissionIds)));
            Set<String> normalizedClaims = new LinkedHashSet<>();
            // Each stored claim goes through normalizeClaim, so one malformed claim id makes the
            // whole record invalid.
            for (String claim : safe(claimedIds)) normalizedClaims.add(normalizeClaim(claim));
            claimedIds = List.copyOf(normalizedClaims);
            // An open route must lead from the responsible trader tier to the highest unlocked
            // tier.
            if (activeRoute != null && (activeRoute.targetTier() != highestUnlockedTier
                || activeRoute.sourceTier() != responsibleTraderTier)) {
                throw new IllegalArgumentException("active route must bridge responsible and unlocked tiers");
            }
            // Revisions start at 1; zero or negative values are raised to 1.
            revision = Math.max(1L, revision);
        }

        static PlayerProgress initial(UUID playerUuid) {
            return new PlayerProgress(
                playerUuid,
                1,
                1,
                List.of(0, 0, 0, 0, 0, 0),
                List.of(),
                List.of(),
                null,
                1L
            );
        }

        public int missionCount(int tier) {
            if (tier < 1 || tier > TIER_SLOTS) throw new IllegalArgumentException("tier must be 1..6");
            // Tier 1 maps to index 0, so valid tiers are 1..6.
            return missionCounts.get(tier - 1);
        }

        public boolean claimed(String claimId) {
            // The id is normalized first, so a malformed id throws instead of returning false.
            return claimedIds.contains(normalizeClaim(claimId));
        }

        private PlayerProgress withMissionCount(int tier, int count, UUID missionUuid) {
            ArrayList<Integer> counts = new ArrayList<>(missionCounts);
            counts.set(tier - 1, count);
            ArrayList<UUID> ids = new ArrayList<>(countedMissionIds);
            ids.add(missionUuid);
            return new PlayerProgress(
                playerUuid,
                highestUnlockedTier,
                responsibleTraderTier,
                counts,
                ids,
                claimedIds,
                activeRoute,
                Math.incrementExact(revision)
            );
        }

        private PlayerProgress withClaim(String claimId, int unlockedTier, ActiveRoute route) {
            ArrayList<String> claims = new ArrayList<>(claimedIds);
            claims.add(claimId);
            return new PlayerProgress(
                playerUuid,
                unlockedTier,
                responsibleTraderTier,
                missionCounts,
                countedMissionIds,
                claims,
                route,
                Math.incrementExact(revision)
            );
        }

        private PlayerProgress withCompletedRoute() {
            return new PlayerProgress(
                playerUuid,
                highestUnlockedTier,
                Objects.requireNonNull(activeRoute, "active route").targetTier(),
                missionCounts,
                countedMissionIds,
                claimedIds,
                null,
                Math.incrementExact(revision)
            );
        }

        private PlayerProgress withRepair(int tier, ActiveRoute route) {
            return new PlayerProgress(
                playerUuid,
                tier,
                responsibleTraderTier,
                missionCounts,
                countedMissionIds,
                claimedIds,
                route,
                Math.incrementExact(revision)
            );
        }
    }

    public record ActiveRoute(
        int sourceTier,
        int targetTier,
        UUID sourceSettlement,
        UUID targetSettlement,
        String claimId
    ) {
        public ActiveRoute {
            // Routes run from tiers 1..4 to the next tier, so target tiers are 2..5.
            if (sourceTier < 1 || sourceTier > 4 || targetTier != sourceTier + 1) {
                throw new IllegalArgumentException("active route must advance one tier within 1..5");
            }
            Objects.requireNonNull(sourceSettlement, "source settlement");
            Objects.requireNonNull(targetSettlement, "target settlement");
            if (sourceSettlement.equals(targetSettlement)) {
                throw new IllegalArgumentException("route settlements must differ");
            }
            // The claim id is stored in normalized form, matching the entries in claimedIds.
            claimId = normalizeClaim(claimId);
        }
    }

    /**
     * The JSON shape written by encode and read by decode: a schema version plus players sorted by
     * UUID.
     */
    private record Persistence(int schemaVersion, List<PlayerProgress> players) {
    }
}

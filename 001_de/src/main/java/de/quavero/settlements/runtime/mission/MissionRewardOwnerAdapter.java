/*
 * Connects trader missions to a per-player reward book held behind CharacterProgressionApi. Each
 * change reads a fresh snapshot and sends a command carrying the revisions it last saw for owner,
 * book and receipt. It trusts the change only when the result is COMMITTED or UNCHANGED and the
 * returned book shows the expected receipt. A mission moves through enroll, accept, freezeOffer,
 * claim (select payload, complete XP, deliver items) and project, with abort and lock as side
 * exits. Nearly every public path turns a RuntimeException into false, an empty list or null, and
 * a receipt in LOCKED_UNCERTAIN never counts as matching.
 */
package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.ConfirmedItemReceipt;
import de.morau.dtccore.api.mission.LegacyRewardCutover;
import de.morau.dtccore.api.mission.MissionPhysicalProgress;
import de.morau.dtccore.api.mission.MissionPreEnrollment;
import de.morau.dtccore.api.mission.MissionRewardLimits;
import de.morau.dtccore.api.mission.MissionRewardReceipt;
import de.morau.dtccore.api.mission.PlayerMissionRewardBook;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Owner-only bridge from trader missions to DTC-Core mission rewards. */
final class MissionRewardOwnerAdapter {
    /**
     * Profile id stamped into every offer built here, always with profile revision 1; XP_PROFILE
     * plays the same role for the XP terms.
     */
    private static final String REWARD_PROFILE = "b7_settlements:mission_rewards_v1";
    private static final String XP_PROFILE = "b7_settlements:mission_character_xp_v1";

    /**
     * Used only to compute the character XP amount quoted in a new offer.
     */
    private final MissionRewardService rewards = new MissionRewardService();

    /**
     * Opens a reward receipt for a freshly accepted mission; enroll returns true at once when the
     * snapshot is already READY, so enrollment is effectively a one-time step. A second accept for
     * the same mission UUID returns false instead of rebinding. The receipt revision is sent as -1
     * because no receipt exists yet.
     */
    boolean accept(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            if (!managed(player) || !player.getUUID().equals(mission.playerUuid()) || !enroll(player)) return false;
            var before = state(player);
            if (before == null) return false;
            var existing = find(before, mission.missionUuid());
            if (existing != null) return false;
            var binding = MissionRewardSourceBinding.newMission(mission);
            var result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.AcceptMission(revisions(before, null), mission.missionUuid(), binding));
            // UNCHANGED is not accepted here, unlike in confirmed, because a new receipt must
            // actually have been written.
            if (result.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) return false;
            var after = confirmed(result, player);
            var receipt = find(after, mission.missionUuid());
            // Re-reads the returned book and requires exactly one receipt for the mission, in
            // ACCEPTED, bound to the same binding that was sent.
            return receipt != null && receipt.stage() == MissionRewardReceipt.Stage.ACCEPTED
                    && receipt.binding().equals(binding);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Returns the frozen item choices for a live, non-terminal receipt, or an empty list when
     * there is no offer, no match or the read fails.
     */
    List<String> frozenChoices(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            var receipt = find(state(player), mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.terminal()) return List.of();
            return receipt.offer().map(MissionRewardReceipt.Offer::choices).orElseGet(List::of);
        } catch (RuntimeException unavailable) {
            return List.of();
        }
    }

    /**
     * Is idempotent: when an offer is already frozen, it only reports whether that offer has the
     * same choices and base money and is neither uncertain nor terminal, without sending anything.
     */
    boolean freezeOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        try {
            var before = state(player);
            var receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission)) return false;
            if (receipt.offer().isPresent()) {
                return receipt.offer().orElseThrow().choices().equals(choices)
                        && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                        && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                        && !receipt.terminal();
            }
            // A new offer is only frozen once the mission is in RETURN_TO_TRADER; earlier phases
            // return false even when the receipt matches.
            if (mission.phase() != TraderMissionSavedData.Phase.RETURN_TO_TRADER) return false;
            var offer = newBaseOffer(player, mission, choices);
            var result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ReadyMission(revisions(before, receipt), receipt.key(), offer));
            var after = confirmed(result, player);
            var ready = find(after, mission.missionUuid());
            // The stored offer is rebuilt through baseOffer before the comparison, so only the
            // fields that six-argument constructor carries decide success.
            return ready != null && ready.offer().filter(value -> baseOffer(value).equals(offer)).isPresent();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Calls prototype on every choice first, so an unregistered or superseded id throws before
     * anything is built, and the caller's catch turns that into false.
     */
    private MissionRewardReceipt.Offer newBaseOffer(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        for (String id : choices) prototype(id);
        // The view is scoped to the mission's settlement, while the progress record is read per
        // player.
        var view = DtcSettlements.progression().view(player, mission.settlementUuid());
        var progress = TraderProgressionSavedData.get(player.level().getServer()).player(player.getUUID());
        // Example: progression active, a non-route type, highest unlocked tier 3, mission tier 2,
        // no active route and responsible trader tier 3 gives ELIGIBLE. The same case with
        // responsible tier 2, or with highest tier 6, gives INELIGIBLE.
        boolean eligible = view.progressionActive()
                && !mission.type().equals("OPEN_TRADE_ROUTE")
                && view.highestUnlockedTier() < 6
                && mission.tier() <= view.highestUnlockedTier()
                && view.activeRoute() == null
                && view.responsibleTraderTier() == view.highestUnlockedTier();
        // MissionType.valueOf throws for a type string that has no enum constant, which also
        // aborts the caller. The tier intent captures the mission tier, the view threshold and the
        // current progress revision.
        return new MissionRewardReceipt.Offer(choices, mission.moneyReward(),
                REWARD_PROFILE, 1L,
                new MissionRewardReceipt.XpTerms(XP_PROFILE, 1L,
                        MissionWorldXp.quote(rewards.characterExperienceReward(
                                MissionRewardService.MissionType.valueOf(mission.type()), mission.tier()), player), 0),
                new MissionRewardReceipt.TierIntent(eligible ? MissionRewardReceipt.Eligibility.ELIGIBLE
                        : MissionRewardReceipt.Eligibility.INELIGIBLE, mission.tier(),
                        view.threshold(), progress.revision()));
    }

    /**
     * Returns null rather than an empty offer when the receipt is missing, mismatched, terminal,
     * uncertain or unreadable, so callers must null-check.
     */
    MissionRewardReceipt.Offer frozenOffer(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        try {
            var receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                    ? receipt.offer().orElse(null) : null;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Rebuilds an offer from only its six base fields, making it comparable with one made by
     * newBaseOffer.
     */
    private static MissionRewardReceipt.Offer baseOffer(MissionRewardReceipt.Offer offer) {
        return new MissionRewardReceipt.Offer(offer.choices(), offer.baseMoney(),
                offer.profileId(), offer.profileRevision(), offer.xp(), offer.tierIntent());
    }

    /**
     * With choiceCount 1 the extra choice must be -1; otherwise it must be in range and differ
     * from the main choice. Example with 3 choices and choiceCount 2: (0, 2) passes, while (0, 0)
     * and (0, -1) fail. A null offer always fails.
     */
    static boolean validChoices(MissionRewardReceipt.Offer offer, int choice, int extraChoice) {
        return offer != null && choice >= 0 && choice < offer.choices().size()
                && (offer.choiceCount() == 1 ? extraChoice == -1
                : extraChoice >= 0 && extraChoice < offer.choices().size() && extraChoice != choice);
    }

    /**
     * Single-choice form; -1 marks "no extra choice", as validChoices expects when choiceCount is
     * 1.
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int choice) {
        return canClaim(player, mission, choice, -1);
    }

    /**
     * Checks the same preconditions claim needs without sending a command. Once a payload is
     * frozen, only the identical choice pair passes. A delivery that is APPLYING or
     * LOCKED_UNCERTAIN blocks the claim, so a possibly half-done insert is never retried from
     * here.
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            int choice, int extraChoice) {
        try {
            var receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.offer().isPresent()
                    && receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                    && validChoices(receipt.offer().orElseThrow(), choice, extraChoice)
                    && (receipt.payload().isEmpty() || receipt.payload().orElseThrow().choice() == choice
                        && receipt.payload().orElseThrow().extraChoice() == extraChoice)
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Abandoning is only possible before a payload has been selected, since selection freezes
     * concrete items and money.
     */
    boolean canAbandon(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            var receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.payload().isEmpty();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Single-choice form of claim, passing -1 as the extra choice.
     */
    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int choice) {
        return claim(player, mission, choice, -1);
    }

    /**
     * Runs three phases in order (select payload, complete XP, deliver). A phase is skipped when
     * the receipt already records its result, so a retry after a partial failure continues where
     * it stopped. The offer is checked against the mission's current choices and money first, so a
     * mission that changed since freezing is refused.
     */
    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            int choice, int extraChoice) {
        try {
            var before = state(player);
            var receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.offer().isEmpty()
                    || !receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    || receipt.offer().orElseThrow().baseMoney() != mission.moneyReward()
                    || !validChoices(receipt.offer().orElseThrow(), choice, extraChoice)) return false;
            // Selection happens only once; the frozen item stacks, the extra item when one is
            // chosen, and the money payload built from the currency item become the payload and
            // its digest.
            if (receipt.payload().isEmpty()) {
                String selectedId = mission.itemChoices().get(choice);
                var selected = MissionRewardAlias.freezeOffered(player, selectedId,
                        prototype(selectedId));
                var extra = extraChoice == -1 ? null
                        : MissionRewardAlias.freezeOffered(player,
                                mission.itemChoices().get(extraChoice),
                                prototype(mission.itemChoices().get(extraChoice)));
                var money = MissionRewardStackCodec.freeze(player,
                        prototype("b7_core:dollars"));
                var selectedResult = CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.SelectMission(revisions(before, receipt), receipt.key(),
                                choice, selected, money, extraChoice, extra));
                // before is replaced by the confirmed state so the next command carries fresh
                // revisions. A non-committed result yields null, find then returns null, and the
                // claim stops.
                before = confirmed(selectedResult, player);
                receipt = find(before, mission.missionUuid());
                if (receipt == null) return false;
            }
            // Covers both fresh and resumed claims: an earlier selection with a different choice
            // pair makes this call fail rather than overwrite it.
            if (receipt.stage() != MissionRewardReceipt.Stage.SELECTED
                    || receipt.payload().orElseThrow().choice() != choice
                    || receipt.payload().orElseThrow().extraChoice() != extraChoice) return false;
            // XP completion is keyed to the payload digest, so it is tied to the exact frozen
            // payload.
            if (receipt.xpCompletion().isEmpty()) {
                var xpResult = CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.CompleteMissionXp(revisions(before, receipt), receipt.key(),
                                receipt.payload().orElseThrow().digest()));
                before = confirmed(xpResult, player);
                receipt = find(before, mission.missionUuid());
                if (receipt == null || receipt.xpCompletion().isEmpty()) return false;
            }
            // Physical delivery runs only after selection and XP are both recorded.
            return deliverSelected(player, mission);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Continues delivery for a receipt that already passed selection and XP, for example after an
     * earlier delivery loop stopped early.
     */
    boolean resume(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (!managed(player) || mission == null) return false;
        try {
            var state = state(player);
            var receipt = find(state, mission.missionUuid());
            return matches(player, receipt, mission) && receipt.stage() == MissionRewardReceipt.Stage.SELECTED
                    && receipt.xpCompletion().isPresent() && deliverSelected(player, mission);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Walks the channels in enum order and re-reads state on each pass. For each channel it begins
     * an attempt, which moves the receipt to APPLYING, checks the attempt, re-checks that nothing
     * moved, inserts, and records the completion. Channels with nothing remaining are skipped. It
     * returns true only when the final read shows DELIVERED.
     */
    private boolean deliverSelected(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        // Inventory availability is checked once, before any channel is started.
        if (!InventoryDelivery.available(player.getInventory())) return false;
        for (var channel : MissionPhysicalProgress.Channel.values()) {
            var before = state(player);
            var receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission)
                    || receipt.stage() != MissionRewardReceipt.Stage.SELECTED
                    || receipt.xpCompletion().isEmpty()) return false;
            var state = receipt.physicalState();
            // APPLYING or LOCKED_UNCERTAIN means an earlier insert's outcome is unknown; stopping
            // here avoids inserting the same items twice.
            if (state == MissionRewardReceipt.PhysicalState.APPLYING
                    || state == MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN) return false;
            var progress = receipt.physicalProgress().orElseThrow();
            int remaining = progress.remaining(channel);
            if (remaining == 0) continue;
            var payload = receipt.payload().orElseThrow();
            var frozen = switch (channel) {
                case CURRENCY -> payload.currency();
                case SELECTED_ITEM -> payload.item();
                case EXTRA_SELECTED_ITEM -> payload.extraItem();
            };
            var prototype = MissionRewardStackCodec.thaw(player, frozen);
            // The superseded check runs on the frozen item id, so content retired after selection
            // is never inserted, even though it was valid when frozen.
            if (SurvivalInstinctContentPolicy.isSuperseded(frozen.itemId())) return false;
            var started = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.BeginMissionPhysical(
                            revisions(before, receipt), receipt.key(), payload.digest(), channel));
            if (started.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) return false;
            var applying = confirmed(started, player);
            var applyingReceipt = find(applying, mission.missionUuid());
            if (applyingReceipt == null
                    || applyingReceipt.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) return false;
            // Exceptions from here up to the inner try reach the caller's catch, which returns
            // false without locking the receipt.
            var attempt = applyingReceipt.physicalProgress().orElseThrow().inFlight().orElseThrow();
            // deliveredBefore comes from the progress read before the begin command, which is what
            // the attempt must have recorded.
            int deliveredBefore = progress.delivered(channel);
            if (!permitsPhysicalInsert(started.code(), receipt.key(), payload.digest(),
                    applyingReceipt.revision(), channel, deliveredBefore, remaining, attempt)) return false;
            int delivered;
            MissionPhysicalProgress.Completion completion;
            // From here on, any RuntimeException means items may or may not have been inserted, so
            // the receipt is locked as uncertain instead of being left APPLYING.
            try {
                var liveBefore = state(player);
                var liveReceipt = find(liveBefore, mission.missionUuid());
                if (liveReceipt == null
                        || liveReceipt.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) return false;
                var liveAttempt = liveReceipt.physicalProgress().orElseThrow().inFlight().orElse(null);
                var server = player.level().getServer();
                // Requires the server thread, the same player object still in the player list and
                // not removed, revisions unchanged since the begin command, and the identical
                // in-flight attempt. Any drift returns false before touching the inventory.
                if (server == null || !server.isSameThread()
                        || !sameDeliveryBoundary(player, server.getPlayerList().getPlayer(player.getUUID()),
                            player.isRemoved(), revisions(applying, applyingReceipt),
                            revisions(liveBefore, liveReceipt), attempt, liveAttempt)) return false;
                // attempt.requested() equals remaining, as permitsPhysicalInsert checked. Example:
                // remaining 5 with room for 3 gives inserted 3 and remainder 2, and both are
                // recorded.
                var result = InventoryDelivery.insert(player.getInventory(), prototype, attempt.requested());
                delivered = result.inserted();
                completion = new MissionPhysicalProgress.Completion(
                        attempt, result.inserted(), result.remainder());
                var recorded = CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.RecordMissionPhysical(
                                revisions(liveBefore, liveReceipt), liveReceipt.key(), completion));
                // The record uses the live revisions read just before inserting; a rejected record
                // returns false and leaves the receipt APPLYING, which later blocks claims and
                // deliveries.
                if (confirmed(recorded, player) == null) return false;
                // The inventory receipt hook runs only for a committed, non-empty insert. Its
                // failures, including LinkageError, are swallowed so they neither lock the receipt
                // nor undo the recorded delivery.
                if (recorded.code() == CharacterProgressionApi.MissionResultCode.COMMITTED && delivered > 0) {
                    try {
                        ConfirmedItemReceipt.confirmedInventoryInsert(
                                player, prototype, delivered);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            } catch (RuntimeException uncertain) {
                lock(player, mission.missionUuid());
                return false;
            }
        }
        // Success is judged by a fresh read, not by the loop, because skipped channels and partial
        // inserts both leave the loop without returning.
        var settled = state(player);
        var receipt = find(settled, mission.missionUuid());
        return receipt != null
                && receipt.physicalState() == MissionRewardReceipt.PhysicalState.DELIVERED;
    }

    /**
     * Allows an insert only when the begin command committed and the installed attempt matches
     * this exact key, payload digest, receipt revision, channel, prior delivered count and full
     * remaining amount. Example: remaining 4 with requested 3 fails, as does remaining 0.
     */
    static boolean permitsPhysicalInsert(CharacterProgressionApi.MissionResultCode result,
            MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest,
            long installedRevision, MissionPhysicalProgress.Channel channel,
            int deliveredBefore, int remaining, MissionPhysicalProgress.Attempt attempt) {
        return result == CharacterProgressionApi.MissionResultCode.COMMITTED
                && attempt != null && remaining > 0 && attempt.key().equals(key)
                && attempt.payloadDigest().equals(digest)
                && attempt.startedRevision() == installedRevision
                && attempt.channel() == channel
                && attempt.deliveredBefore() == deliveredBefore
                && attempt.requested() == remaining;
    }

    /**
     * Players are compared by identity, so a reconnected player with a new object fails. Revisions
     * and attempts are compared with equals, and every expected value must be non-null.
     */
    static boolean sameDeliveryBoundary(Object expectedPlayer, Object currentPlayer, boolean removed,
            CharacterProgressionApi.MissionRevisions expectedRevisions,
            CharacterProgressionApi.MissionRevisions currentRevisions,
            MissionPhysicalProgress.Attempt expectedAttempt,
            MissionPhysicalProgress.Attempt currentAttempt) {
        return expectedPlayer != null && expectedPlayer == currentPlayer && !removed
                && expectedRevisions != null && expectedRevisions.equals(currentRevisions)
                && expectedAttempt != null && expectedAttempt.equals(currentAttempt);
    }

    /**
     * Aborting is refused once a payload exists; success means the abort result was committed or
     * unchanged and a valid state came back.
     */
    boolean abort(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            var before = state(player);
            var receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isPresent()) return false;
            var result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.AbortMission(revisions(before, receipt), receipt.key()));
            return confirmed(result, player) != null;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Records a projection only after physical delivery is DELIVERED. A projection already present
     * returns true without sending a command, so repeated calls are harmless.
     */
    boolean project(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            MissionRewardReceipt.Projection projection, long projectionRevision) {
        try {
            var before = state(player);
            var receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isEmpty()
                    || receipt.physicalState() != MissionRewardReceipt.PhysicalState.DELIVERED) return false;
            if (receipt.projections().containsKey(projection)) return true;
            var result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ProjectMission(revisions(before, receipt), receipt.key(),
                            new MissionRewardReceipt.ProjectionCompletion(receipt.key(),
                                    receipt.payload().orElseThrow().digest(), projection, projectionRevision)));
            return confirmed(result, player) != null;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Not wrapped in a try: read failures propagate to the caller. Returns null when the receipt
     * does not match or has no offer yet.
     */
    MissionRewardReceipt.TierIntent tierIntent(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        var state = state(player);
        var receipt = find(state, mission.missionUuid());
        return matches(player, receipt, mission) && !receipt.offer().isEmpty()
                ? receipt.offer().orElseThrow().tierIntent() : null;
    }

    /**
     * Checks only that a receipt exists with the projection; unlike most methods it does not run
     * matches, so it still answers for locked receipts.
     */
    boolean projected(ServerPlayer player, UUID mission,
            MissionRewardReceipt.Projection projection) {
        var receipt = find(state(player), mission);
        return receipt != null && receipt.projections().containsKey(projection);
    }

    /**
     * Best-effort move to LOCKED_UNCERTAIN; terminal or already locked receipts are skipped, and
     * both the command result and any exception are ignored.
     */
    void lock(ServerPlayer player, UUID mission) {
        try {
            var before = state(player);
            var receipt = find(before, mission);
            if (receipt == null || receipt.terminal()
                    || receipt.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) return;
            CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.LockMissionUncertain(revisions(before, receipt), receipt.key()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * One-time migration of the player into the reward book, only from UNENROLLED; READY returns
     * true at once. It captures legacy pending money, pending items, the acceptance digest and any
     * unresolved mission, builds a proof and commits it. When a mission is unresolved, a second
     * ConfirmPreEnrollment step adopts its receipt.
     */
    boolean enroll(ServerPlayer player) {
        if (!managed(player)) return false;
        var level = player.level();
        var server = level.getServer();
        var connection = player.connection;
        int tick = server.getTickCount();
        boolean creative = player.hasInfiniteMaterials();
        try (var attempt = MissionPreEnrollmentSource.open()) {
            // session holds only while the player keeps the same level, connection and creative
            // flag and the server stays on the captured tick, so every later check must happen
            // within that tick.
            BooleanSupplier session = () -> managed(player) && player.level() == level
                    && player.connection == connection && server.getTickCount() == tick
                    && player.hasInfiniteMaterials() == creative;
            var snapshot = CharacterProgressionApi.missionSnapshot(player.getUUID());
            if (!attempt.verify(session)) return false;
            // Any status other than READY or UNENROLLED makes enroll return false.
            if (snapshot.status() == CharacterProgressionApi.MissionReadStatus.READY) return true;
            if (snapshot.status() != CharacterProgressionApi.MissionReadStatus.UNENROLLED) return false;
            var missions = TraderMissionSavedData.get(server);
            var economy = TraderEconomySavedData.get(server);
            missions.requireUsable();
            economy.requireUsable();
            var index = SettlementIndexSavedData.get(server);
            var active = missions.active(player.getUUID());
            var lifecycle = active == null ? null
                    : index.missionProgress(active.missionUuid()).orElse(null);
            // An active mission recorded under another player's UUID stops the migration.
            if (active != null && !active.playerUuid().equals(player.getUUID())) return false;
            // When no unresolved mission exists, progression and loot data are never loaded, and
            // every check that uses them is skipped.
            boolean absent = MissionRewardSourceBinding.noUnresolvedMission(active, lifecycle);
            var progression = absent ? null : TraderProgressionSavedData.get(server);
            var progress = absent ? null : progression.player(player.getUUID());
            var loot = absent ? null : LootNodeSavedData.get(server);
            var context = absent ? null : loot.missionContext(active.poiUuid()).orElse(null);
            if (!absent && (!MissionPreEnrollmentSource.eligible(
                    player.getUUID(), active, lifecycle,
                    missions.completedMissionIds(player.getUUID()).contains(active.missionUuid()),
                    progress.countedMissionIds().contains(active.missionUuid()))
                    || !MissionPreEnrollmentSource.acceptsLoot(active, lifecycle, context))) return false;
            // Captured values are compared again by stable, so a change to pending rewards or
            // acceptances during enrollment stops the commit.
            String acceptanceDigest = missions.acceptanceSnapshot().canonicalSha256();
            int pendingMoney = economy.pendingMoney(player.getUUID());
            var pendingItems = missions.pendingItems(player.getUUID());
            // stable adds to session: the same active mission and lifecycle objects (by identity),
            // an equal progress record, the same loot context, and unchanged pending money,
            // pending items and acceptance digest.
            BooleanSupplier stable = () -> session.getAsBoolean()
                    && missions.active(player.getUUID()) == active
                    && (active == null || index.missionProgress(active.missionUuid()).orElse(null) == lifecycle)
                    && (absent || progression.player(player.getUUID()).equals(progress))
                    && (absent || loot.missionContext(active.poiUuid()).orElse(null) == context)
                    && economy.pendingMoney(player.getUUID()) == pendingMoney
                    && missions.pendingItems(player.getUUID()).equals(pendingItems)
                    && missions.acceptanceSnapshot().canonicalSha256().equals(acceptanceDigest);
            // Legacy money and items are observed at revision 1 from a fresh unobserved cutover,
            // tagged with the origin of the saved data they came from.
            var cutover = LegacyRewardCutover.unobserved(player.getUUID());
            var money = LegacyRewardCutover.observeMoney(
                    cutover.money(), origin(economy), 1L, pendingMoney);
            var items = LegacyRewardCutover.observeItems(
                    cutover.items(), origin(missions), 1L,
                    pendingItems.stream().map(item -> new LegacyRewardCutover.ItemClaim(
                            item.itemId(), item.quantity())).toList());
            // parseHex throws on malformed hex, which the outer catch turns into false.
            var acceptance = new MissionRewardLimits.Bytes(
                    HexFormat.of().parseHex(acceptanceDigest));
            // With no unresolved mission the record is just the acceptance bytes; otherwise it
            // also binds the mission, lifecycle, progress revision, loot context and both cutover
            // digests.
            var record = absent ? acceptance : MissionPreEnrollmentSource.observation(
                    active, lifecycle, acceptance,
                    progress.revision(), context, money.observedDigest(), items.observedDigest());
            Optional<MissionPreEnrollment> preEnrollment = Optional.empty();
            if (!absent) {
                // An offer is prebuilt only when the active mission already has item choices,
                // using the same builder as freezeOffer.
                Optional<MissionRewardReceipt.Offer> offer = active.itemChoices().isEmpty() ? Optional.empty()
                        : Optional.of(newBaseOffer(player, active, active.itemChoices()));
                preEnrollment = Optional.of(new MissionPreEnrollment(active.missionUuid(),
                        MissionRewardSourceBinding.preEnrollment(active), record, offer, false));
            }
            var proof = new CharacterProgressionApi.MissionEnrollmentProof(
                    origin(missions), acceptance, absent,
                    new LegacyRewardCutover.View(money, items), preEnrollment);
            if (!attempt.verify(stable)) return false;
            // Book and receipt revisions are -1 because neither exists before enrollment.
            var result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.EnrollMission(
                            new CharacterProgressionApi.MissionRevisions(
                                    snapshot.ownerRevision(), -1L, -1L), proof));
            if (result.code() != CharacterProgressionApi.MissionResultCode.COMMITTED
                    || !attempt.verify(stable)) return false;
            // Without an unresolved mission, enrollment finishes in this single commit.
            if (absent) return confirmed(result, player) != null;
            var created = result.snapshot();
            // With a pre-enrollment, the created snapshot must be RECOVERY_REQUIRED and carry
            // exactly the proof that was sent.
            if (created.status() != CharacterProgressionApi.MissionReadStatus.RECOVERY_REQUIRED
                    || created.enrollment().filter(proof::equals).isEmpty()) return false;
            var book = PlayerMissionRewardBook.restore(created.book().orElseThrow());
            // The first slot is taken as the pre-enrolled receipt; validate is then run against
            // the restored book, and any exception it throws ends in false.
            var receipt = book.slots().getFirst();
            preEnrollment.orElseThrow().validate(book);
            // A second read must equal the commit's own snapshot before the confirm step is sent.
            var readBack = CharacterProgressionApi.missionSnapshot(player.getUUID());
            if (!created.equals(readBack) || !attempt.verify(stable)) return false;
            var completion = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ConfirmPreEnrollment(
                            new CharacterProgressionApi.MissionRevisions(
                                    created.ownerRevision(), book.revision(), receipt.revision()),
                            receipt.key(), record));
            var adopted = confirmed(completion, player);
            var completed = find(adopted, active.missionUuid());
            // If the guarded values moved after confirming, the adopted receipt is locked, since
            // it can no longer be tied to the observed legacy state.
            if (!attempt.verify(stable)) {
                lock(player, active.missionUuid());
                return false;
            }
            // Success needs a committed confirm, an adopted receipt whose key, binding and offer
            // equal the pre-enrolled one, and an enrollment whose pre-enrollment reports complete.
            return completion.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                    && completed != null && completed.key().equals(receipt.key())
                    && completed.binding().equals(receipt.binding())
                    && completed.offer().equals(receipt.offer())
                    && adopted.snapshot().enrollment().orElseThrow()
                            .preEnrollment().filter(MissionPreEnrollment::complete).isPresent();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Maps the saved-data persistence origin one to one; as an exhaustive switch expression, a new
     * origin constant needs a new case here.
     */
    private static LegacyRewardCutover.Origin origin(GuardedTraderSavedData state) {
        return switch (state.persistenceOrigin()) {
            case GUARDED_NEW -> LegacyRewardCutover.Origin.GUARDED_NEW;
            case DECODED_VALID -> LegacyRewardCutover.Origin.DECODED_VALID;
            case QUARANTINED -> LegacyRewardCutover.Origin.QUARANTINED;
            case UNVERIFIED -> LegacyRewardCutover.Origin.UNVERIFIED;
        };
    }

    /**
     * Builds a one-item stack from a registry id; superseded, unparseable, unregistered or empty
     * items throw IllegalArgumentException rather than returning null.
     */
    private static ItemStack prototype(String id) {
        if (SurvivalInstinctContentPolicy.isSuperseded(id)) {
            throw new IllegalArgumentException("Unavailable reward item");
        }
        Identifier parsed = Identifier.tryParse(id);
        Item item = parsed == null ? null : BuiltInRegistries.ITEM.getOptional(parsed).orElse(null);
        if (item == null) throw new IllegalArgumentException("Missing reward registry ID");
        var stack = new ItemStack(item, 1);
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty reward item");
        return stack;
    }

    /**
     * Checks managed both before and after the read, so a player who left during the call gets
     * null.
     */
    CharacterProgressionApi.MissionSnapshot unenrolledSnapshot(ServerPlayer player) {
        try {
            if (!managed(player)) return null;
            var snapshot = CharacterProgressionApi.missionSnapshot(player.getUUID());
            return managed(player)
                    && snapshot.status() == CharacterProgressionApi.MissionReadStatus.UNENROLLED
                    ? snapshot : null;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * The player must be alive, connected, not a spectator, on the server thread, and the exact
     * object the player list holds for that UUID.
     */
    private static boolean managed(ServerPlayer player) {
        if (player == null || player.isRemoved() || player.hasDisconnected()
                || !player.isAlive() || player.isSpectator()) return false;
        MinecraftServer server = player.level().getServer();
        return server != null && server.isSameThread()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Excluding LOCKED_UNCERTAIN here means every path that relies on matches stops on a locked
     * receipt.
     */
    private static boolean matches(ServerPlayer player, MissionRewardReceipt receipt,
            TraderMissionSavedData.ActiveMission mission) {
        return managed(player) && receipt != null && player.getUUID().equals(mission.playerUuid())
                && receipt.key().player().equals(player.getUUID())
                && receipt.key().mission().equals(mission.missionUuid())
                && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                && MissionRewardSourceBinding.matches(receipt.binding(), mission);
    }

    private static State state(ServerPlayer player) {
        if (!managed(player)) return null;
        return state(CharacterProgressionApi.missionSnapshot(player.getUUID()), player);
    }

    /**
     * Only READY snapshots with a book produce a state, and the restored book must belong to this
     * player.
     */
    private static State state(CharacterProgressionApi.MissionSnapshot snapshot, ServerPlayer player) {
        if (!managed(player) || snapshot.status() != CharacterProgressionApi.MissionReadStatus.READY
                || snapshot.book().isEmpty()) return null;
        var book = PlayerMissionRewardBook.restore(snapshot.book().orElseThrow());
        if (!book.player().equals(player.getUUID())) return null;
        return new State(snapshot, book);
    }

    /**
     * UNCHANGED counts as success, so repeating a command that already took effect still returns
     * the current state.
     */
    private static State confirmed(CharacterProgressionApi.MissionResult result, ServerPlayer player) {
        return result.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                || result.code() == CharacterProgressionApi.MissionResultCode.UNCHANGED
                ? state(result.snapshot(), player) : null;
    }

    /**
     * Returns the receipt only when exactly one slot has this mission UUID; none or duplicates
     * give null.
     */
    private static MissionRewardReceipt find(State state, UUID mission) {
        if (state == null) return null;
        var rows = state.book().slots().stream()
                .filter(receipt -> receipt.key().mission().equals(mission)).toList();
        return rows.size() == 1 ? rows.getFirst() : null;
    }

    /**
     * A null receipt is sent as revision -1, as accept and enroll use before a receipt exists.
     */
    private static CharacterProgressionApi.MissionRevisions revisions(
            State state, MissionRewardReceipt receipt) {
        return new CharacterProgressionApi.MissionRevisions(state.snapshot().ownerRevision(),
                state.book().revision(), receipt == null ? -1L : receipt.revision());
    }

    /**
     * Pairs a snapshot with the book restored from it, so revisions can be taken from both.
     */
    private record State(CharacterProgressionApi.MissionSnapshot snapshot,
                         PlayerMissionRewardBook book) {
    }
}

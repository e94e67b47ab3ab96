/*
 * Runs trader missions on the server: it builds a trader's offer list, checks and starts an
 * accepted offer, moves each active mission through its phases on a gated server tick, handles
 * right-clicks on rally signs, generators, satchels and buried sites, and settles abandonment and
 * reward claims. Lasting state lives in TraderMissionSavedData (the player's active mission and
 * its phase), SettlementIndexSavedData (POIs and lifecycle progress) and LootNodeSavedData.
 * In-memory state (cached wilderness offers, boundary and sleeper-hint trackers, the tick gate) is
 * cleared on a runtime reset or server stop. A mission needs its calls in order: offers() caches
 * the wilderness offer that accept() must match, accept() starts the lifecycle in TRAVEL_TO_RALLY,
 * the rally-sign click moves it to OBJECTIVE_ACTIVE, advance() carries it to REWARD_AVAILABLE, and
 * claim() closes it.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveryService;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderStockService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class TraderMissionBoardService {
	private static final Logger LOGGER = LogUtils.getLogger();
	private final MissionRewardService rewards = new MissionRewardService();
	/**
	 * Holds frozen reward offers and receipts per mission; claim, abandon, accept rollback and the
	 * reward projections all go through it.
	 */
	private final MissionRewardOwnerAdapter rewardOwner = new MissionRewardOwnerAdapter();
	private final MissionLifecycleService lifecycle = new MissionLifecycleService();
	private final QuestSatchelMissionService satchels = new QuestSatchelMissionService();
	private final RallySignMissionService rallySigns = new RallySignMissionService();
	private final SleeperActivationService sleepers = new SleeperActivationService();
	private final MissionSleeperSpawner sleeperSpawner = new MissionSleeperSpawner();
	private final MissionBoundaryTracker boundaries = new MissionBoundaryTracker();
	private final MissionPropertyGuard propertyGuard = new MissionPropertyGuard();
	private final MissionSleeperHintTracker sleeperHints = new MissionSleeperHintTracker();
	private final MissionPropertyResetService propertyReset = new MissionPropertyResetService();
	private final NightGeneratorWorldEffects nightGeneratorEffects = new NightGeneratorWorldEffects();
	/**
	 * Decides each server tick whether the full mission pass runs (every 10 ticks) and whether
	 * runtime state must be reset because the server instance changed or the tick count went back.
	 */
	private final MissionTickGate missionTicks = new MissionTickGate();
	/**
	 * Last wilderness offer shown to each player, keyed by player UUID; accept() only takes a
	 * wilderness offer equal to this entry. Entries go when offers() runs again, on acceptance,
	 * when the site is already reserved, when the player is no longer online during warming, and
	 * on any runtime reset.
	 */
	private final Map<UUID, WildernessOffer> wildernessOffers = new HashMap<>();

	/**
	 * Builds up to five offers: resolves the trader for the player's dimension, gathers candidates
	 * from every POI of the settlement, drops cooling-down and refused ones, orders the rest with
	 * a deterministic hash and lets the diversity selector choose. An empty list comes back when
	 * the trader or settlement can't be resolved or the settlement lies in another dimension.
	 */
	public List<TraderMenuData.MissionOfferView> offers(ServerPlayer player, UUID traderUuid, UUID settlementUuid, long epoch, int level) {
		MacroPlanTraderChain.Trader trader = canonicalTrader(player, traderUuid, settlementUuid, level);
		if (trader == null) return List.of();
		// Dropped before anything is rebuilt, so an offer from an older menu can no longer be
		// accepted, even when no new wilderness offer is found this time.
		wildernessOffers.remove(player.getUUID());
		SettlementIndexSavedData index = SettlementIndexSavedData.get(player.level().getServer());
		SettlementRecord settlement = index.settlement(settlementUuid).orElse(null);
		if (settlement == null || !settlement.dimension().equals(player.level().dimension().identifier().toString())) return List.of();
		List<PoiRecord> pois = settlement.poiUuids().stream()
			.map(poiId -> index.poi(poiId).orElse(null)).filter(Objects::nonNull).toList();
		List<Candidate> candidates = new ArrayList<>();
		pois.forEach(poi -> candidates.addAll(candidatesForPoi(poi, level)));
		LootNodeSavedData loot = LootNodeSavedData.get(player.level().getServer());
		// The same POI and mission type can't be offered again for 5 world days after its last
		// run, matching the check accept() repeats.
		long day = MissionPropertyResetService.worldDay(player.level());
		candidates.removeIf(candidate -> loot.isMissionRepeatCoolingDown(candidate.poi().poiUuid(),
				candidate.type().name(), day, 5L));
		// No mission id exists yet for a candidate, so null is passed and only the POI is checked.
		candidates.removeIf(candidate -> !BuriedMissionService.mayStart(
			player.level().getServer(), candidate.poi().poiUuid(), null));
		// The order depends only on world seed, trader, stock epoch, POI, type and variant, so
		// reopening the menu within one epoch shows the same offers.
		List<Candidate> ordered = orderCandidates(player.level().getSeed(), traderUuid, epoch, candidates);
		List<TraderMenuData.MissionOfferView> offers = new ArrayList<>(5);
		// The wilderness offer, when one is found, goes in first and takes one of the five slots,
		// leaving room for four settlement offers.
		addWildernessOffer(player, trader, epoch, index, offers);
		for (SelectedCandidate selected : selectFiveCandidates(ordered, traderUuid, epoch,
				new HashSet<>(TraderMissionSavedData.get(player.level().getServer()).completedMissionIds(player.getUUID())),
				index)) {
			// Stops at five in total, counting a wilderness offer already added.
			if (offers.size() == 5) break;
			Candidate candidate = selected.candidate();
			UUID missionUuid = selected.missionUuid();
			WorldPoint target = target(candidate.poi());
			// Rounded horizontal distance from the player to the mission bounds; a squared
			// distance of 10 gives sqrt 3.16, rounded to 3 blocks.
			int distance = (int) Math.round(Math.sqrt(
				candidate.poi().missionBounds().horizontalDistanceSquared(player.blockPosition())));
			offers.add(new TraderMenuData.MissionOfferView(missionUuid, candidate.poi().poiUuid(),
				candidate.type().name(), level, distance, candidate.poi().buildingId(),
				rewards.moneyReward(candidate.type(), level),
				target.dimension(), target.x(), target.y(), target.z(),
				activationRadius(candidate.poi())));
		}
		// The caller gets an unmodifiable copy, so later changes to the working list can't leak
		// out.
		return List.copyOf(offers);
	}

	/**
	 * Returns the menu view of the player's running mission, or null when there is none, it has
	 * ended, or its trader can't be resolved from the player's dimension. Money and choice count
	 * come from the frozen reward offer when one exists; otherwise the base reward and one choice
	 * are shown.
	 */
	public TraderMenuData.ActiveMissionView activeView(ServerPlayer player) {
		TraderMissionSavedData.ActiveMission active = TraderMissionSavedData.get(player.level().getServer()).active(player.getUUID());
		if (active == null || active.phase().terminal()) return null;
		if (canonicalTrader(player, active.traderUuid(), active.settlementUuid(), active.tier()) == null) return null;
		MissionRewardReceipt.Offer offer = rewardOwner.frozenOffer(player, active);
		return new TraderMenuData.ActiveMissionView(active.missionUuid(), active.type(), active.tier(), active.phase().name(),
			active.poiName(), offer == null ? active.moneyReward() : offer.money(), active.itemChoices(),
			active.moneyReward(), offer == null ? 1 : offer.choiceCount());
	}

	/**
	 * Accepts an offer only after rechecking it against server state, then registers it in four
	 * steps (reward owner, lifecycle, saved data, rally sign); each failure undoes the steps
	 * already taken, so the player keeps no half-started mission.
	 */
	public ActionResult accept(ServerPlayer player, UUID traderUuid, UUID settlementUuid, TraderMenuData.MissionOfferView offer) {
		// A null offer leaves trader null and ends as UNAVAILABLE, so offer is non-null from here
		// on.
		MacroPlanTraderChain.Trader trader = offer == null ? null
			: canonicalTrader(player, traderUuid, settlementUuid, offer.tier());
		if (trader == null) return ActionResult.UNAVAILABLE;
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
		// One non-terminal mission per player at a time.
		if (active != null && !active.phase().terminal()) return ActionResult.ACTIVE_MISSION;
		if (data.completedMissionIds(player.getUUID()).contains(offer.missionUuid())) return ActionResult.UNAVAILABLE;
		if (LootNodeSavedData.get(player.level().getServer()).isMissionRepeatCoolingDown(offer.poiUuid(),
				offer.type(), MissionPropertyResetService.worldDay(player.level()),
				5L)) return ActionResult.UNAVAILABLE;
		if (!BuriedMissionService.mayStart(player.level().getServer(), offer.poiUuid(), offer.missionUuid())) {
			return ActionResult.UNAVAILABLE;
		}

		SettlementIndexSavedData index = SettlementIndexSavedData.get(player.level().getServer());
		PoiRecord offeredPoi = index.poi(offer.poiUuid()).orElse(null);
		// Wilderness offers are recognised only by this building id, since their POI is not yet in
		// the index.
		boolean wilderness = "b7_settlements:wilderness_buried_site".equals(offer.poiName());
		if (wilderness) {
			WildernessOffer wildernessOffer = wildernessOffers.get(player.getUUID());
			// A wilderness offer must equal the one cached for this player on this server
			// instance, for the same trader and settlement, and be of type BURIED_SUPPLIES; its
			// POI must still be unregistered because registration happens only below.
			if (offeredPoi != null || wildernessOffer == null || wildernessOffer.server() != player.level().getServer()
					|| !wildernessOffer.trader().equals(traderUuid)
					|| !wildernessOffer.settlement().equals(settlementUuid)
					|| !wildernessOffer.offer().equals(offer)
					|| !"BURIED_SUPPLIES".equals(offer.type())) {
				return ActionResult.UNAVAILABLE;
			}
			// The POI record comes from the cached site, not from the index.
			offeredPoi = wildernessOffer.site().poi();
			// The site was taken in the meantime, so the cached offer is dropped and can't be
			// retried.
			if (!WildernessBuriedSites.unreserved(player.level(), wildernessOffer.site())) {
				wildernessOffers.remove(player.getUUID());
				return ActionResult.UNAVAILABLE;
			}
		} else if (!matchesSettlementOffer(index, settlementUuid, offeredPoi, offer)) {
			return ActionResult.UNAVAILABLE;
		}
		if (offer.type().equals("GENERATOR_AND_CLEAR") && !isGeneratorMissionPoi(offeredPoi)) {
			return ActionResult.UNAVAILABLE;
		}
		if ("BURIED_SUPPLIES".equals(offer.type())
				&& BuriedSearchSite.from(offeredPoi) == null) {
			return ActionResult.UNAVAILABLE;
		}
		WorldPoint traderPosition = trader.anchor().position();
		// New mission record in TRAVEL_TO_RALLY, with the trader's current position stored for the
		// return-distance check, an empty choice list, its three boolean flags false and a final
		// 1L.
		TraderMissionSavedData.ActiveMission candidate = new TraderMissionSavedData.ActiveMission(
			player.getUUID(), offer.missionUuid(), traderUuid, settlementUuid, offer.poiUuid(), offer.type(), offer.tier(),
			TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, offer.poiName(), offer.targetDimension(),
			offer.targetX(), offer.targetY(), offer.targetZ(), offer.activationRadius(),
			traderPosition.dimension(), traderPosition.x(), traderPosition.y(), traderPosition.z(),
			offer.moneyReward(), List.of(), false, false, false, 1L);
		// If B7Auftrag.annehmen refuses, nothing has been registered yet, so returning is enough.
		if (!B7Auftrag.annehmen(rewardOwner, player, candidate, active)) return ActionResult.UNAVAILABLE;

		try {
			if (wilderness) {
				// The wilderness POI is registered only after all checks passed, and its cached
				// offer is consumed.
				index.registerPoi(offeredPoi);
				wildernessOffers.remove(player.getUUID());
			}
			String capability = capability(offer.type());
			// The lifecycle must both take the offer under the type's capability and start; either
			// failure rolls back the reward owner entry.
			if (lifecycle.offer(player.level(), offer.poiUuid(), offer.missionUuid(), capability).isEmpty()
					|| !lifecycle.start(player.level(), offer.missionUuid())) {
				B7Auftrag.annahmeZurueck(rewardOwner, player, candidate.missionUuid(), candidate);
				return ActionResult.UNAVAILABLE;
			}
			// Saved data refused the record, which is reported as ACTIVE_MISSION; the lifecycle
			// already started is abandoned too.
			if (!data.accept(candidate)) {
				B7Auftrag.annahmeZurueck(rewardOwner, player, candidate.missionUuid(), candidate);
				lifecycle.abandon(player.level(), offer.missionUuid());
				return ActionResult.ACTIVE_MISSION;
			}
			// Wilderness sites use their own rally display; other POIs place the rally sign block.
			// Failing here undoes every earlier step, including moving the saved mission to
			// ABANDONED and clearing its entities.
			if (wilderness
					? !showWildernessRally(player.level(), offeredPoi, candidate)
					: !B7Auftrag.schildZeigen(rallySigns, player.level(), offer.poiUuid(),
							offer.missionUuid(), RuntimeBlocks.RALLY_SIGN.get().defaultBlockState())) {
				B7Auftrag.annahmeZurueck(rewardOwner, player, candidate.missionUuid(), candidate);
				lifecycle.abandon(player.level(), offer.missionUuid());
				data.transition(player.getUUID(), offer.missionUuid(),
					TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, TraderMissionSavedData.Phase.ABANDONED);
				cleanupMissionEntities(player, candidate);
				return ActionResult.UNAVAILABLE;
			}
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_selected"), true);
			DtcSettlements.radar().send(player, false);
			return ActionResult.ACCEPTED;
		} catch (RuntimeException exception) {
			B7Auftrag.annahmeZurueck(rewardOwner, player, candidate.missionUuid(), candidate);
			if (wilderness && data.active(player.getUUID()) == candidate) abortMissionStart(player, data, candidate);
			return ActionResult.UNAVAILABLE;
		} finally {
			if (wilderness && !data.hasNonTerminalActiveMission(candidate.missionUuid())) {
				retireWilderness(player.level(), data, offer.poiUuid());
			}
		}
	}

	/**
	 * Single-choice claim; -1 marks the second choice as unused.
	 */
	public ActionResult claim(ServerPlayer player, UUID traderUuid, TraderMenuData.ActiveMissionView displayed, int choice) {
		return claim(player, traderUuid, displayed, choice, -1);
	}

	/**
	 * Pays out a finished mission after checking that the displayed view still matches the stored
	 * record, the phase is REWARD_AVAILABLE, the trader is the mission's own trader and the first
	 * choice indexes the item choice list.
	 */
	public ActionResult claim(ServerPlayer player, UUID traderUuid, TraderMenuData.ActiveMissionView displayed,
		int firstChoice, int secondChoice) {
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
		if (!sameRewardOpening(active, displayed)
				|| active.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
				|| canonicalTrader(player, traderUuid, active.settlementUuid(), active.tier()) == null
				|| !active.traderUuid().equals(traderUuid)
				|| firstChoice < 0 || firstChoice >= active.itemChoices().size()) return ActionResult.UNAVAILABLE;
		// The frozen reward offer must match both the stored base money and what the player saw
		// (money, choice count, item list), and the chosen indices must be valid for it.
		MissionRewardReceipt.Offer opening = rewardOwner.frozenOffer(player, active);
		if (opening == null || opening.baseMoney() != active.moneyReward()
				|| opening.money() != displayed.moneyReward()
				|| opening.choiceCount() != displayed.rewardChoiceCount()
				|| !opening.choices().equals(displayed.itemChoices())
				|| !MissionRewardOwnerAdapter.validChoices(opening, firstChoice, secondChoice)) return ActionResult.UNAVAILABLE;
		// Because && binds tighter than ||, the second choice is checked only when it is not -1.
		if (SurvivalInstinctContentPolicy.isSuperseded(active.itemChoices().get(firstChoice))
				|| secondChoice != -1 && SurvivalInstinctContentPolicy.isSuperseded(active.itemChoices().get(secondChoice))) {
			return ActionResult.UNAVAILABLE;
		}
		if (!objectivesComplete(active) || !rewardOwner.canClaim(player, active, firstChoice, secondChoice)) {
			return ActionResult.UNAVAILABLE;
		}
		// Settlement order: read lifecycle progress, close it to COMPLETED if needed, clear
		// entities, transfer the reward, then write the projections.
		if (!settleClaim(active,
				() -> lifecycle.progress(player.level(), active.missionUuid()).orElse(null),
				() -> lifecycle.claimCompletion(player.level(), active.missionUuid()),
				() -> cleanupMissionEntities(player, active),
				() -> rewardOwner.claim(player, active, firstChoice, secondChoice),
				() -> projectCompletedReward(player, data, active))) return ActionResult.UNAVAILABLE;
		DtcSettlements.radar().send(player, false);
		return ActionResult.REWARDED;
	}

	/**
	 * Runs the claim steps in a fixed order, each gated on the one before. With progress
	 * RETURN_REQUIRED the lifecycle is first closed and progress re-read, which must now be
	 * COMPLETED; with progress already COMPLETED the close step is skipped, so a claim that
	 * stopped after closing can run again. Entities are cleared before the reward transfer, and
	 * the projection step runs only if the transfer succeeded; its result is the method's result.
	 */
	static boolean settleClaim(TraderMissionSavedData.ActiveMission active,
			Supplier<MissionProgress> sourceProgress, BooleanSupplier closeCompleteLifecycle,
			Runnable terminateMissionEntities, BooleanSupplier transferReward,
			BooleanSupplier clearLifecycle) {
		MissionProgress progress = sourceProgress.get();
		if (!sameLifecycle(active, progress)) return false;
		if (progress.phase() != MissionPhase.RETURN_REQUIRED && progress.phase() != MissionPhase.COMPLETED) return false;
		if (progress.phase() == MissionPhase.RETURN_REQUIRED && !closeCompleteLifecycle.getAsBoolean()) return false;
		// Re-read because closing changes the phase; the earlier object would still show
		// RETURN_REQUIRED.
		progress = sourceProgress.get();
		if (!sameLifecycle(active, progress) || progress.phase() != MissionPhase.COMPLETED) return false;
		terminateMissionEntities.run();
		if (!transferReward.getAsBoolean()) return false;
		return clearLifecycle.getAsBoolean();
	}

	/**
	 * True only when the tags carry this exact mission id, so monsters of other missions are not
	 * matched.
	 */
	static boolean ownsMissionSleeper(UUID missionUuid, Set<String> tags) {
		return MissionSleeperSpawner.exactMissionUuid(tags)
			.filter(missionUuid::equals).isPresent();
	}

	/**
	 * Progress belongs to the mission only when quest id, POI id and the capability derived from
	 * the mission type all match; null on either side gives false.
	 */
	static boolean sameLifecycle(TraderMissionSavedData.ActiveMission active, MissionProgress progress) {
		return active != null && progress != null
			&& progress.questUuid().equals(active.missionUuid())
			&& progress.poiUuid().equals(active.poiUuid())
			&& progress.capability().equals(capability(active.type()));
	}

	/**
	 * Compares the client's view with the stored mission field by field; the phase is compared by
	 * its enum name, as the view stores it as a string.
	 */
	static boolean sameRewardOpening(TraderMissionSavedData.ActiveMission active,
		TraderMenuData.ActiveMissionView displayed) {
		return active != null && displayed != null
			&& active.missionUuid().equals(displayed.missionUuid())
			&& active.phase().name().equals(displayed.phase())
			&& active.type().equals(displayed.type())
			&& active.tier() == displayed.tier()
			&& active.moneyReward() == displayed.baseMoneyReward()
			&& active.itemChoices().equals(displayed.itemChoices());
	}

	/**
	 * Writes three projections for a rewarded mission (tier progress, loot seal, mission history),
	 * skipping any the reward owner already records as projected, so a later call, for example
	 * from deliverPending, resumes where an earlier one stopped. The result is false unless the
	 * history projection is reached and succeeds.
	 */
	private boolean projectCompletedReward(ServerPlayer player, TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission mission) {
		B7Auftrag.wildnisSiegel(player, mission);
		// Every projection step must succeed; any failed step leaves ok at false.
		boolean ok = false;
		try {
			// Any break out of this labelled block skips the remaining steps and leaves ok false.
			projection: {
				MissionRewardReceipt.TierIntent intent = rewardOwner.tierIntent(player, mission);
				if (intent == null) break projection;
				if (!rewardOwner.projected(player, mission.missionUuid(),
						MissionRewardReceipt.Projection.TIER_PROGRESS)) {
					TraderProgressionSavedData tierData = TraderProgressionSavedData.get(player.level().getServer());
					TraderProgressionSavedData.PlayerProgress tierProgress = tierData.player(player.getUUID());
					// A mission is counted toward tier progression only when it is ELIGIBLE and
					// not yet counted; otherwise the projection is written with the current
					// revision.
					if (intent.eligibility() == de.morau.dtccore.api.mission.MissionRewardReceipt.Eligibility.ELIGIBLE
							&& !tierProgress.countedMissionIds().contains(mission.missionUuid())) {
						TraderProgressionService.PlayerView view = DtcSettlements.progression()
							.view(player, mission.settlementUuid());
						// Counting goes ahead only if the player's progression hasn't changed
						// since the intent was taken: same revision and threshold, progression
						// active, no active route, mission tier not above the highest unlocked
						// tier, and the responsible trader tier equal to that highest tier.
						if (tierProgress.revision() != intent.beforeRevision()
								|| !view.progressionActive()
								|| view.threshold() != intent.threshold()
								|| view.activeRoute() != null
								|| mission.tier() > view.highestUnlockedTier()
								|| view.responsibleTraderTier() != view.highestUnlockedTier()) {
							break projection;
						}
						DtcSettlements.progression().recordSuccessfulNormalMission(player, mission.missionUuid(),
							MissionRewardService.MissionType.valueOf(mission.type()), mission.tier());
						// Re-read to confirm the mission id was stored; if not, the projection is
						// not written.
						tierProgress = tierData.player(player.getUUID());
						if (!tierProgress.countedMissionIds().contains(mission.missionUuid())) {
							break projection;
						}
					}
					// The projection records the progress revision as it stands after counting.
					if (!rewardOwner.project(player, mission, MissionRewardReceipt.Projection.TIER_PROGRESS,
							tierData.player(player.getUUID()).revision())) {
						break projection;
					}
				}
				if (!rewardOwner.projected(player, mission.missionUuid(), MissionRewardReceipt.Projection.LOOT_SEAL)) {
					LootNodeSavedData loot = LootNodeSavedData.get(player.level().getServer());
					LootNodeSavedData.MissionLootContext context = loot.missionContext(mission.poiUuid()).orElse(null);
					// The loot context of the POI must belong to this mission, type and tier, and
					// sealing it must succeed.
					if (context == null || !context.missionUuid().equals(mission.missionUuid())
							|| !context.missionType().equals(mission.type())
							|| context.tier() != mission.tier()
							|| !loot.sealMissionContext(mission.poiUuid(), mission.missionUuid())) {
						break projection;
					}
					// After sealing, the context must no longer report an active lifecycle before
					// the seal is projected.
					context = loot.missionContext(mission.poiUuid()).orElse(null);
					if (context == null || context.lifecycleActive()) {
						break projection;
					}
					if (!rewardOwner.project(player, mission, MissionRewardReceipt.Projection.LOOT_SEAL,
							mission.revision())) {
						break projection;
					}
				}
				// History is marked rewarded first; ok becomes true only if that and its
				// projection both succeed.
				boolean historyCompleted = data.markRewarded(player.getUUID(), mission.missionUuid());
				ok = historyCompleted && rewardOwner.project(player, mission,
						MissionRewardReceipt.Projection.MISSION_HISTORY, mission.revision());
			}
		} catch (RuntimeException exception) {
			ok = false;
		}
		return B7Auftrag.wildnisFertig(ok, player, mission);
	}

	/**
	 * Rebuilds the offer from the current index: the POI must be the offered one and belong to the
	 * settlement, the type must be among the candidates at the offered tier, and money, building
	 * id, target point and activation radius must all match.
	 */
	private boolean matchesSettlementOffer(SettlementIndexSavedData index, UUID settlementUuid, PoiRecord poi,
			TraderMenuData.MissionOfferView offer) {
		if (poi == null || !poi.poiUuid().equals(offer.poiUuid())) return false;
		SettlementRecord settlement = index.settlement(settlementUuid).orElse(null);
		if (settlement == null || !settlement.poiUuids().contains(poi.poiUuid())) return false;
		MissionRewardService.MissionType type = candidatesForPoi(poi, offer.tier()).stream()
			.map(Candidate::type).filter(candidateType -> candidateType.name().equals(offer.type()))
			.findFirst().orElse(null);
		if (type == null) return false;
		WorldPoint target = target(poi);
		return offer.moneyReward() == rewards.moneyReward(type, offer.tier())
			&& Objects.equals(poi.buildingId(), offer.poiName())
			&& Objects.equals(target.dimension(), offer.targetDimension())
			&& target.x() == offer.targetX() && target.y() == offer.targetY() && target.z() == offer.targetZ()
			&& Double.compare(activationRadius(poi), offer.activationRadius()) == 0;
	}

	/**
	 * Resolves the trader through the server's trader chain, filtered to the player's current
	 * dimension, so a player in another dimension gets null and most handlers then do nothing.
	 */
	private static MacroPlanTraderChain.Trader canonicalTrader(ServerPlayer player, UUID entityUuid,
			UUID settlementUuid, int level) {
		String dimension = player.level().dimension().identifier().toString();
		return MacroPlanTraderChain.resolve(player.level().getServer())
			.map(chain -> canonicalTrader(chain, entityUuid, settlementUuid, level, dimension)).orElse(null);
	}

	/**
	 * Looks up the trader by tier, settlement and entity id and keeps it only if its anchor lies
	 * in the given dimension; a null chain or dimension gives null.
	 */
	static MacroPlanTraderChain.Trader canonicalTrader(MacroPlanTraderChain.Chain chain, UUID entityUuid,
			UUID settlementUuid, int level, String dimension) {
		if (chain == null || dimension == null) return null;
		return chain.trader(level, settlementUuid, entityUuid)
			.filter(trader -> dimension.equals(trader.anchor().position().dimension()))
			.orElse(null);
	}

	/**
	 * Abandons the player's mission inside an Attempt that is closed on exit. When the reward
	 * owner allows a normal abort, the lifecycle must match and be abandoned, the reward owner
	 * aborted and the saved phase moved to ABANDONED, in that order; otherwise the pre-enrollment
	 * path is tried and, on failure, the player is told why the mission is held.
	 */
	public ActionResult abandon(ServerPlayer player, UUID missionUuid) {
		try (MissionPreEnrollmentAbandon.Attempt attempt = MissionPreEnrollmentAbandon.open()) {
			if (!attempt.current()) return ActionResult.UNAVAILABLE;
			TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
			TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
			if (active == null || missionUuid == null || !active.missionUuid().equals(missionUuid)
					|| active.phase().terminal()) return ActionResult.UNAVAILABLE;
			if (!rewardOwner.canAbandon(player, active)) {
				// Short-circuit order means a failed pre-enrollment abandon only shows the
				// explanation; nothing is cleared.
				if (!abandonBeforeEnrollment(player, data, active, attempt)) {
					explainPreEnrollmentHold(player, active);
					return ActionResult.UNAVAILABLE;
				}
			} else if (!attempt.current() || !sameLifecycle(active,
					lifecycle.progress(missionLevel(player, active), active.missionUuid()).orElse(null))
					|| !lifecycle.abandon(missionLevel(player, active), active.missionUuid())
					|| !rewardOwner.abort(player, active)
					|| !data.transition(player.getUUID(), active.missionUuid(), active.phase(),
					TraderMissionSavedData.Phase.ABANDONED)) {
				return ActionResult.UNAVAILABLE;
			}
			// Reached by both paths once the saved mission is ABANDONED.
			cleanupMissionEntities(player, active);
			DtcSettlements.radar().send(player, false);
			return ActionResult.ABANDONED;
		}
	}

	/**
	 * Abandons a mission before the player is enrolled, within one server tick. It captures level,
	 * server, connection and both tick counters, then builds a check that all of them and the
	 * saved records are unchanged; the check runs before reading the snapshot, after it, and again
	 * inside each completion step. Any exception gives false.
	 */
	private boolean abandonBeforeEnrollment(ServerPlayer player, TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission active, MissionPreEnrollmentAbandon.Attempt attempt) {
		try {
			ServerLevel expectedLevel = player.level();
			MinecraftServer expectedServer = expectedLevel.getServer();
			ServerGamePacketListenerImpl expectedConnection = player.connection;
			int expectedServerTick = expectedServer.getTickCount();
			int expectedPlayerTick = player.tickCount;
			ServerLevel missionLevel = missionLevel(player, active);
			// missionLevel falls back to the player's level when the target dimension isn't
			// loaded; that fallback is rejected here.
			if (!missionLevel.dimension().identifier().toString().equals(active.targetDimension())) return false;
			SettlementIndexSavedData index = SettlementIndexSavedData.get(expectedServer);
			MissionProgress progress = index.missionProgress(active.missionUuid()).orElse(null);
			data.requireUsable();
			if (!MissionPreEnrollmentAbandon.eligible(player.getUUID(), active, progress)) return false;

			// Requiring identical server and player tick counts makes the check fail as soon as a
			// tick has passed since capture.
			BooleanSupplier stillCurrent = () -> attempt.current()
				&& expectedServer.isSameThread()
				&& player.level() == expectedLevel
				&& player.connection == expectedConnection && expectedConnection != null
				&& expectedConnection.player == player && !player.hasDisconnected() && !player.isRemoved()
				&& player.isAlive() && !player.isSpectator()
				&& player.tickCount == expectedPlayerTick
				&& expectedServer.getTickCount() == expectedServerTick
				&& expectedServer.getPlayerList().getPlayer(player.getUUID()) == player
				&& expectedServer.getLevel(missionLevel.dimension()) == missionLevel
				&& TraderMissionSavedData.get(expectedServer) == data
				&& data.active(player.getUUID()) == active
				&& SettlementIndexSavedData.get(expectedServer) == index
				&& index.missionProgress(active.missionUuid()).orElse(null) == progress;
			if (!stillCurrent.getAsBoolean()) return false;

			CharacterProgressionApi.MissionSnapshot snapshot = rewardOwner.unenrolledSnapshot(player);
			if (snapshot == null || !stillCurrent.getAsBoolean()) return false;
			// The first step also confirms the enrollment snapshot is unchanged; then comes the
			// lifecycle preparation and the commit.
			return attempt.complete(
				() -> stillCurrent.getAsBoolean()
					&& snapshot.equals(rewardOwner.unenrolledSnapshot(player))
					&& stillCurrent.getAsBoolean(),
				() -> lifecycle.preparePreEnrollmentAbandon(missionLevel, progress),
				() -> {
					data.requireUsable();
					if (!stillCurrent.getAsBoolean()) return false;
					// The index transition is skipped when progress is already terminal; the saved
					// mission then moves to ABANDONED.
					return (progress.phase().terminal() || index.transitionMission(
							active.missionUuid(), progress.phase(), MissionPhase.ABANDONED))
						&& data.transition(player.getUUID(), active.missionUuid(), active.phase(),
							TraderMissionSavedData.Phase.ABANDONED);
				});
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Tells the player why a mission is held before enrollment, only for contract version 3, a
	 * non-terminal mission owned by this player, and when an unenrolled snapshot exists; the
	 * message depends on whether the mission is incomplete.
	 */
	private void explainPreEnrollmentHold(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
		if (active == null || active.contractVersion() != 3
				|| active.phase().terminal() || !active.playerUuid().equals(player.getUUID())
				|| rewardOwner.unenrolledSnapshot(player) == null) return;
		B7Auftrag.melde(player, Component.translatable(MissionPreEnrollmentAbandon.incomplete(active)
			? "message.b7_settlements.mission_pre_enrollment_abandon"
			: "message.b7_settlements.mission_pre_enrollment_reward_held"), false);
	}

	/**
	 * Read-only boundary view for OBJECTIVE_ACTIVE missions; advance() is the one that updates the
	 * tracker and can abandon the mission.
	 */
	public MissionBoundaryTracker.Status boundaryStatus(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
		if (active == null || active.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
				|| canonicalTrader(player, active.traderUuid(), active.settlementUuid(), active.tier()) == null) return MissionBoundaryTracker.Status.none();
		PoiRecord poi = SettlementIndexSavedData.get(player.level().getServer()).poi(active.poiUuid()).orElse(null);
		return poi == null ? MissionBoundaryTracker.Status.none()
			: boundaries.view(active.missionUuid(), poi.dimension(), poi.propertyBounds(),
				player.level().dimension().identifier().toString(), player.blockPosition());
	}

	public boolean sleeperHintVisible(TraderMissionSavedData.ActiveMission active, int tick) {
		return active != null && active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
			&& sleeperHints.visible(active.missionUuid(), tick);
	}

	/**
	 * Records a kill for the sleeper hint tracker for every tag of the form dtc_mission_ followed
	 * by a UUID; the generic sleeper tag is excluded and suffixes that are not UUIDs are ignored.
	 */
	public void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel level)) return;
		for (String tag : event.getEntity().entityTags()) {
			if (tag.startsWith("dtc_mission_") && !tag.equals("dtc_mission_sleeper")) {
				try {
					sleeperHints.recordKill(UUID.fromString(tag.substring("dtc_mission_".length())),
						level.getServer().getTickCount());
				} catch (IllegalArgumentException ignored) {}
			}
		}
	}

	/**
	 * Brings a player's mission state up to date: legacy missions are reset first, then enrollment
	 * and legacy delivery must succeed, and a REWARD_AVAILABLE mission with finished objectives
	 * and COMPLETED lifecycle gets its reward resumed and projections rerun. Exceptions are
	 * swallowed.
	 */
	public void deliverPending(ServerPlayer player) {
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		recoverLegacyMission(player, data);
		try {
			if (!rewardOwner.enroll(player)) {
				explainPreEnrollmentHold(player, data.active(player.getUUID()));
				return;
			}
			if (!LegacyPendingDeliveryService.deliver(player)) return;
			TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
			if (active == null || active.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
					|| !objectivesComplete(active)) return;
			MissionProgress progress = lifecycle.progress(missionLevel(player, active), active.missionUuid())
				.orElse(null);
			if (!sameLifecycle(active, progress) || progress.phase() != MissionPhase.COMPLETED) return;
			if (!rewardOwner.resume(player, active)) return;
			projectCompletedReward(player, data, active);
		} catch (RuntimeException ignored) {}
	}

	/**
	 * Resets a non-terminal legacy-contract mission; entities are cleared and the player is told
	 * only when the state was moved to ABANDONED.
	 */
	private void recoverLegacyMission(ServerPlayer player, TraderMissionSavedData data) {
		TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
		if (active == null || active.phase().terminal() || !active.legacyContract()) return;
		ServerLevel missionLevel = missionLevel(player, active);
		if (recoverLegacyMissionState(data, active,
				() -> abandonLegacyLifecycle(missionLevel, active))) {
			cleanupMissionEntities(player, active);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.legacy_mission_reset"), false);
		}
	}

	/**
	 * Closes the lifecycle before the saved transition, so the saved mission becomes ABANDONED
	 * only if closing succeeded.
	 */
	static boolean recoverLegacyMissionState(TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission active, BooleanSupplier closeLifecycle) {
		Objects.requireNonNull(data, "data");
		Objects.requireNonNull(closeLifecycle, "cleanup");
		return active != null && !active.phase().terminal() && active.legacyContract()
			&& closeLifecycle.getAsBoolean()
			&& data.transition(active.playerUuid(), active.missionUuid(), active.phase(),
				TraderMissionSavedData.Phase.ABANDONED);
	}

	/**
	 * Abandon may fail because the lifecycle already ended; that still counts as closed when
	 * progress shows ABANDONED or FAILED for the same quest and POI.
	 */
	private boolean abandonLegacyLifecycle(ServerLevel level, TraderMissionSavedData.ActiveMission active) {
		if (lifecycle.abandon(level, active.missionUuid())) return true;
		MissionProgress progress = lifecycle.progress(level, active.missionUuid()).orElse(null);
		return legacyLifecycleCleanupComplete(progress, active);
	}

	static boolean legacyLifecycleCleanupComplete(MissionProgress progress,
			TraderMissionSavedData.ActiveMission active) {
		return progress != null && active != null
			&& progress.questUuid().equals(active.missionUuid())
			&& progress.poiUuid().equals(active.poiUuid())
			&& (progress.phase() == MissionPhase.ABANDONED || progress.phase() == MissionPhase.FAILED);
	}

	/**
	 * Runs every server tick. Night generators advance on every tick and wilderness sites are
	 * warmed every 20 ticks; light cleanup retries, buried cleanup, wilderness retirement and
	 * phase advancement run only on ticks the gate processes.
	 */
	public void onServerTick(ServerTickEvent.Post event) {
		int serverTick = event.getServer().getTickCount();
		MissionTickGate.Decision tickDecision = missionTicks.update(event.getServer(), serverTick);
		TraderMissionSavedData data = TraderMissionSavedData.get(event.getServer());
		// After a reset, in-memory state and radar are cleared, and persisted generator lights of
		// missions no longer active are queued for cleanup.
		if (tickDecision.runtimeReset()) {
			clearRuntimeState();
			DtcSettlements.radar().clear();
			bootstrapNightGeneratorLightCleanupCandidates(data,
				nightGeneratorEffects.persistedLightMissions(event.getServer()))
				.forEach(data::requestNightGeneratorLightCleanup);
		}
		advanceNightGenerators(event.getServer(), data);
		if (serverTick % 20 == 0) warmWildernessOffers(event.getServer());
		if (!tickDecision.processTick()) return;
		retryNightGeneratorLightCleanup(event.getServer(), data);
		BuriedMissionService.retryCleanup(event.getServer(), data);
		// Only sites whose dimension is loaded are retired; the rest are retried later.
		for (PoiRecord site : SettlementIndexSavedData.get(event.getServer()).wildernessMissionPois()) {
			ServerLevel level = serverLevel(event.getServer(), site.dimension());
			if (level != null) retireWilderness(level, data, site.poiUuid());
		}
		// Only online players advance; offline players keep their mission as stored.
		for (UUID playerUuid : data.activePlayers()) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(playerUuid);
			if (player != null) advance(player, data.active(playerUuid));
		}
	}

	/**
	 * Advances each online player's running night-generator mission from its persisted run. The
	 * generator's state is classified as UNLOADED (level or chunk not loaded), ABANDONED (block no
	 * longer a generator), PAUSED (player in another level) or ACTIVE, then fed with game time and
	 * clock to NightGeneratorMissionRuntime.
	 */
	private void advanceNightGenerators(MinecraftServer server, TraderMissionSavedData data) {
		for (UUID playerUuid : data.activePlayers()) {
			ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
			if (player == null) continue;
			TraderMissionSavedData.ActiveMission mission = data.active(playerUuid);
			if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
					|| !mission.type().equals("GENERATOR_AND_CLEAR")
					|| mission.generatorDone() || mission.generatorRun() == null) continue;
			NightGeneratorRun persisted = mission.generatorRun();
			WorldPoint target = generatorPosition(SettlementIndexSavedData.get(server)
				.poi(mission.poiUuid()).orElse(null));
			if (target == null) {
				failNightGeneratorMission(player, mission, data,
					"message.b7_settlements.generator_target_missing");
				continue;
			}
			// A run already SUCCEEDED without generatorDone set is completed again.
			if (persisted.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
				completeNightGenerator(player, mission, data, target);
				continue;
			}
			// Any other terminal stage ends as a deadline failure.
			if (persisted.terminal()) {
				failNightGeneratorMission(player, mission, data,
					"message.b7_settlements.generator_deadline_failed");
				continue;
			}
			ServerLevel level = serverLevel(server, target.dimension());
			NightGeneratorPolicy.Activity activity = level == null || !chunkLoaded(level, target.blockPos())
				? NightGeneratorPolicy.Activity.UNLOADED
				: !NightGeneratorWorldEffects.isStationaryGenerator(level.getBlockState(target.blockPos()))
				? NightGeneratorPolicy.Activity.ABANDONED
				: player.level() != level ? NightGeneratorPolicy.Activity.PAUSED
				: NightGeneratorPolicy.Activity.ACTIVE;
			NightGeneratorMissionRuntime.TickDecision decision = NightGeneratorMissionRuntime.observe(persisted,
				player.level().getGameTime(), B7Auftrag.uhr(player.level()), activity);
			// The new run is stored only if the stored run is still the one read; if it changed,
			// this tick is skipped for the player.
			if (!data.compareAndSetGeneratorRun(playerUuid, mission.missionUuid(), persisted, decision.run())) {
				continue;
			}
			// Smoke and motor effects play only while the generator is ACTIVE.
			if (level != null && activity == NightGeneratorPolicy.Activity.ACTIVE) {
				nightGeneratorEffects.animate(level, target, decision.emitSmoke(), decision.emitMotor());
			}
			switch (decision.status()) {
				// The stored mission is re-read because the compare-and-set replaced the record.
				case SUCCEEDED -> completeNightGenerator(player, data.active(playerUuid), data, target);
				case RETRY_REQUIRED -> {
					if (level != null) nightGeneratorEffects.retryRequired(level, target);
					B7Auftrag.melde(player, Component.translatable("message.b7_settlements.generator_retry_required"), true);
					DtcSettlements.radar().send(player, false);
				}
				case FAILED -> failNightGeneratorMission(player, data.active(playerUuid), data,
					decision.run().endReason() == NightGeneratorRun.EndReason.ABANDONED
						? "message.b7_settlements.generator_destroyed"
						: "message.b7_settlements.generator_deadline_failed");
				default -> { }
			}
		}
	}

	/**
	 * Marks the generator objective done once the block can be checked: an unloaded target waits
	 * for a later call, a missing generator fails the mission, and a present one needs both the
	 * world effects and the saved flag to succeed before the player is told. A mission already
	 * marked done returns at once.
	 */
	private void completeNightGenerator(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
			TraderMissionSavedData data, WorldPoint target) {
		if (mission == null || mission.generatorDone()) return;
		ServerLevel level = serverLevel(player.level().getServer(), target.dimension());
		boolean loaded = level != null && chunkLoaded(level, target.blockPos());
		boolean stillGenerator = loaded && NightGeneratorWorldEffects.isStationaryGenerator(
			level.getBlockState(target.blockPos()));
		switch (generatorCompletionDisposition(loaded, stillGenerator)) {
			case RETRY -> { return; }
			case DESTROYED -> {
				failNightGeneratorMission(player, mission, data,
					"message.b7_settlements.generator_destroyed");
				return;
			}
			case READY -> {
				if (!nightGeneratorEffects.completed(level, target, mission.missionUuid())
						|| !data.markGeneratorDone(player.getUUID(), mission.missionUuid())) {
					return;
				}
			}
		}
		// Reached only from READY, where level is non-null.
		nightGeneratorEffects.completionAcknowledged(level, target);
		B7Auftrag.melde(player, Component.translatable("message.b7_settlements.generator_started"), true);
		DtcSettlements.radar().send(player, false);
	}

	/**
	 * Fails a running night-generator mission: the lifecycle must fail or already be ABANDONED or
	 * FAILED, and the saved phase must move before entities are cleared and the message is sent.
	 */
	private void failNightGeneratorMission(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
			TraderMissionSavedData data, String messageKey) {
		if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) return;
		ServerLevel missionLevel = missionLevel(player, mission);
		if (!finishNightGeneratorFailure(data, mission,
				() -> lifecycle.fail(missionLevel, mission.missionUuid())
					|| legacyLifecycleCleanupComplete(
						lifecycle.progress(missionLevel, mission.missionUuid()).orElse(null), mission))) return;
		cleanupMissionEntities(player, mission);
		B7Auftrag.belegFrei(player, mission);
		B7Auftrag.melde(player, Component.translatable(messageKey), true);
		DtcSettlements.radar().send(player, false);
	}

	/**
	 * The saved phase moves from OBJECTIVE_ACTIVE to ABANDONED, and only for GENERATOR_AND_CLEAR
	 * missions whose lifecycle closed.
	 */
	static boolean finishNightGeneratorFailure(TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission mission, BooleanSupplier closeLifecycle) {
		Objects.requireNonNull(data, "data");
		Objects.requireNonNull(closeLifecycle, "cleanup");
		return mission != null && mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
			&& mission.type().equals("GENERATOR_AND_CLEAR")
			&& closeLifecycle.getAsBoolean()
			&& data.transition(mission.playerUuid(), mission.missionUuid(),
				TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, TraderMissionSavedData.Phase.ABANDONED);
	}

	/**
	 * Linear search over loaded levels by dimension id; null when that dimension isn't loaded.
	 */
	private static ServerLevel serverLevel(MinecraftServer server, String dimension) {
		for (ServerLevel level : server.getAllLevels()) {
			if (level.dimension().identifier().toString().equals(dimension)) return level;
		}
		return null;
	}

	/**
	 * getChunkNow only returns an already loaded chunk, so the check never loads one. Shifting by
	 * 4 gives the chunk coordinate: block x 17 is chunk 1, block x -1 is chunk -1.
	 */
	private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
		return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
	}

	/**
	 * Clearing the gate makes the next server's first tick report a reset.
	 */
	public void onServerStopped() {
		missionTicks.clear();
		clearRuntimeState();
	}

	/**
	 * Only in-memory state; saved mission data is untouched.
	 */
	private void clearRuntimeState() {
		wildernessOffers.clear();
		boundaries.clear();
		sleeperHints.clear();
	}

	/**
	 * Moves one mission on by one step per processed tick according to its phase. Legacy missions
	 * are only reset, and nothing happens while the trader can't be resolved from the player's
	 * dimension.
	 */
	private void advance(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
		if (active == null) return;
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		if (active.legacyContract()) {
			recoverLegacyMission(player, data);
			return;
		}
		if (canonicalTrader(player, active.traderUuid(), active.settlementUuid(), active.tier()) == null) return;
		String dimension = player.level().dimension().identifier().toString();
		if (active.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) {
			// While travelling, the rally is refreshed only when the player is in the target
			// dimension. A wilderness rally needs lifecycle STARTED and a shown rally, otherwise
			// the start is aborted; other POIs show the sign again each time, ignoring the result.
			if (dimension.equals(active.targetDimension())) {
				PoiRecord site = SettlementIndexSavedData.get(player.level().getServer())
					.poi(active.poiUuid()).orElse(null);
				if (BuriedSearchSite.wilderness(site)) {
					MissionProgress progress = lifecycle.progress(player.level(), active.missionUuid()).orElse(null);
					if (progress == null || progress.phase() != MissionPhase.STARTED
							|| !showWildernessRally(player.level(), site, active)) {
						abortMissionStart(player, data, active);
						B7Auftrag.melde(player,
							Component.translatable("message.b7_settlements.wilderness_site_unavailable"), true);
						return;
					}
				} else {
					rallySigns.show(player.level(), active.poiUuid(), active.missionUuid(),
						RuntimeBlocks.RALLY_SIGN.get().defaultBlockState());
				}
				B7Auftrag.sammelpunktHinweis(player, active);
			}
			return;
		}
		if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
			SettlementIndexSavedData index = SettlementIndexSavedData.get(player.level().getServer());
			PoiRecord poi = index.poi(active.poiUuid()).orElse(null);
			if (poi == null) return;
			// Leaving the property long enough makes the tracker call for abandonment, which ends
			// the mission at once.
			if (boundaries.update(active.missionUuid(), poi.dimension(), poi.propertyBounds(), dimension,
					player.blockPosition(), 10).shouldAbandon()) {
				abandonOutsideProperty(player, active, data);
				return;
			}
			B7Auftrag.ring(player, active);
			if (BuriedSearchSite.wilderness(poi) && !active.fetchDone()) {
				WildernessBuriedWaves.tick(player, active, poi);
			}
			activateEnteredRooms(player, active, poi);
			activateApproachedOutdoorGroups(player, active, poi);
			MissionObjectiveSnapshot snapshot = null;
			// The objective snapshot is taken only in the POI's dimension; elsewhere it stays null
			// and the clear objective can't be completed.
			if (poi.dimension().equals(dimension)) {
				snapshot = MissionObjectiveSnapshot.capture(player.level(), active.missionUuid(), poi,
					index.activatedSleeperGroups(active.missionUuid()));
				propertyGuard.contain(snapshot, poi.propertyBounds());
			}
			updateObjectives(player, active, data, poi, snapshot);
			// Re-read because updateObjectives may have stored a new record with clear done.
			TraderMissionSavedData.ActiveMission updated = data.active(player.getUUID());
			if (updated != null && objectivesComplete(updated)
					&& lifecycle.completeObjective(player.level(), active.missionUuid())) {
				data.transition(player.getUUID(), active.missionUuid(),
					TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE);
				requestNightGeneratorLightCleanup(player.level().getServer(), data, active.missionUuid());
				if (BuriedSearchSite.wilderness(poi)) {
					WildernessBuriedWaves.cleanup(player.level(), active, poi);
					BuriedMissionService.finish(player.level(), active);
				}
				boundaries.clear(active.missionUuid());
				sleeperHints.clear(active.missionUuid());
			}
			DtcSettlements.radar().send(player, false, snapshot);
			return;
		}
		// OBJECTIVE_COMPLETE lasts only until the next processed tick, when it becomes
		// RETURN_TO_TRADER.
		if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE) {
			if (data.transition(player.getUUID(), active.missionUuid(),
					TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE, TraderMissionSavedData.Phase.RETURN_TO_TRADER)) {
				DtcSettlements.radar().send(player, false);
			}
			return;
		}
		// Return counts within 8 blocks of the stored trader position: 8 blocks along x gives 64
		// and passes, an offset of (6, 0, 6) gives 72 and doesn't.
		if (active.phase() == TraderMissionSavedData.Phase.RETURN_TO_TRADER && dimension.equals(active.traderDimension())
				&& distanceSquared(player.blockPosition(), active.traderX(), active.traderY(), active.traderZ()) <= 64.0) {
			// Frozen choices are reused; otherwise they are derived from the trader catalog, world
			// seed, mission id, type and tier, so recomputing gives the same list.
			List<String> choices = rewardOwner.frozenChoices(player, active);
			if (choices.isEmpty()) {
				choices = rewards.itemChoices(RuntimeCatalogContexts.get().require(player.level()).traderCatalog(),
					player.level().getSeed(), active.missionUuid().toString(),
					MissionRewardService.MissionType.valueOf(active.type()), active.tier()).stream()
					.map(TraderCatalogEntry::item).toList();
			}
			// Freezing the offer, storing the choices and the phase change run in this order, each
			// only if the previous one succeeded.
			if (objectivesComplete(active) && rewardOwner.freezeOffer(player, active, choices)
					&& data.prepareRewardChoices(player.getUUID(), active.missionUuid(), choices)
					&& data.transition(player.getUUID(), active.missionUuid(),
					TraderMissionSavedData.Phase.RETURN_TO_TRADER, TraderMissionSavedData.Phase.REWARD_AVAILABLE)) {
				DtcSettlements.radar().send(player, false);
			}
		}
	}

	/**
	 * The clear objective is marked done once every required sleeper group has been activated and
	 * nothing living remains in the mission area.
	 */
	private void updateObjectives(ServerPlayer player, TraderMissionSavedData.ActiveMission active,
		TraderMissionSavedData data, PoiRecord poi, MissionObjectiveSnapshot snapshot) {
		if (poi.dimension().equals(player.level().dimension().identifier().toString()) && snapshot != null
				&& needsClear(active.type()) && !active.clearDone() && snapshot.allRequiredGroupsActivated()
				&& !snapshot.hasLivingInMission()) {
			data.markClearDone(player.getUUID(), active.missionUuid());
		}
	}

	/**
	 * For each room whose bounds contain the player's feet, the activation service is told of the
	 * entry and given a callback that spawns that room's sleepers for this mission and tier.
	 */
	private void activateEnteredRooms(ServerPlayer player, TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
		if (!poi.dimension().equals(player.level().dimension().identifier().toString())) return;
		BlockPos feet = player.blockPosition();
		poi.rooms().stream().filter(room -> enteredRoom(room.bounds(), feet))
			.forEach(room -> sleepers.onFirstRoomEntry(player.level().getServer(), active.poiUuid(),
				active.missionUuid(), room.roomId(), anchor -> sleeperSpawner.completeMissionActivation(
					player.level(), active.missionUuid(), active.tier(), anchor)));
	}

	/**
	 * Triggers outdoor sleeper groups near the player, only while the player stands inside the
	 * property. Each anchor's radius is clamped to 2 through 32 blocks (50 becomes 32, 1 becomes
	 * 2) and compared as a squared distance; a group is passed on once even when several of its
	 * anchors are in range.
	 */
	private void activateApproachedOutdoorGroups(ServerPlayer player, TraderMissionSavedData.ActiveMission active,
		PoiRecord poi) {
		if (!poi.dimension().equals(player.level().dimension().identifier().toString())
				|| !poi.propertyBounds().contains(player.blockPosition())) return;
		BlockPos feet = player.blockPosition();
		poi.sleeperAnchors().stream()
			.filter(anchor -> anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER)
			.filter(anchor -> poi.propertyBounds().contains(anchor.blockPosition().blockPos()))
			.filter(anchor -> {
				double radius = Math.max(2.0, Math.min(32.0, anchor.activationRadius()));
				return feet.distSqr(anchor.blockPosition().blockPos()) <= radius * radius;
			})
			.map(WorldSleeperAnchor::groupId).distinct()
			.forEach(groupId -> sleepers.onOutdoorApproach(player.level().getServer(), active.poiUuid(),
				active.missionUuid(), groupId, anchor -> poi.propertyBounds().contains(anchor.blockPosition().blockPos()),
				anchor -> sleeperSpawner.completeMissionActivation(player.level(), active.missionUuid(),
					active.tier(), anchor)));
	}

	/**
	 * The inside flag and the raw box and position are passed on to B7Auftrag.raumBetreten, whose
	 * answer is the result.
	 */
	static boolean enteredRoom(BlockBox box, BlockPos feet) {
		boolean inside = box.contains(feet);
		return B7Auftrag.raumBetreten(inside, box, feet);
	}

	/**
	 * Ends the mission when the player leaves the property; entities, the B7Auftrag.belegFrei step
	 * and the message follow only if lifecycle and saved phase were both moved.
	 */
	private void abandonOutsideProperty(ServerPlayer player, TraderMissionSavedData.ActiveMission active,
		TraderMissionSavedData data) {
		if (!lifecycle.abandon(missionLevel(player, active), active.missionUuid())
				|| !data.transition(player.getUUID(), active.missionUuid(), active.phase(),
						TraderMissionSavedData.Phase.ABANDONED)) return;
		cleanupMissionEntities(player, active);
		B7Auftrag.belegFrei(player, active);
		B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_left_property"), true);
		DtcSettlements.radar().send(player, false);
	}

	/**
	 * Clears what a mission leaves in the world and in memory: trackers, generator lights, buried
	 * and satchel state, wilderness waves, tagged sleepers and the POI's loot context.
	 */
	private void cleanupMissionEntities(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
		boundaries.clear(active.missionUuid());
		sleeperHints.clear(active.missionUuid());
		if (active.type().equals("GENERATOR_AND_CLEAR")) {
			requestNightGeneratorLightCleanup(player.level().getServer(),
				TraderMissionSavedData.get(player.level().getServer()), active.missionUuid());
		}
		// Satchels are finished only when the buried-mission finish call returns true.
		if (BuriedMissionService.finish(missionLevel(player, active), active)) {
			satchels.finish(missionLevel(player, active), active.poiUuid(), active.missionUuid());
		}
		PoiRecord poi = SettlementIndexSavedData.get(player.level().getServer())
			.poi(active.poiUuid()).orElse(null);
		if (poi != null) {
			if (BuriedSearchSite.wilderness(poi)) {
				WildernessBuriedWaves.cleanup(missionLevel(player, active), active, poi);
			}
			BlockBox mission = poi.missionBounds();
			// Adding 1 to the max corners covers the last block, then the box grows 32 blocks
			// horizontally and 8 vertically; mission x 0..9 becomes 0..10 and then -32..42.
			AABB bounds = new AABB(mission.minX(), mission.minY(), mission.minZ(),
				mission.maxX() + 1.0, mission.maxY() + 1.0, mission.maxZ() + 1.0).inflate(32.0, 8.0, 32.0);
			for (ServerLevel level : player.level().getServer().getAllLevels()) {
				if (level.dimension().identifier().toString().equals(poi.dimension())) {
					// Only monsters tagged with this exact mission id are discarded.
					level.getEntitiesOfClass(Monster.class, bounds,
						monster -> ownsMissionSleeper(active.missionUuid(), monster.entityTags()))
						.forEach(Entity::discard);
				}
			}
		}
		sleepers.finishMission(player.level().getServer(), active.missionUuid());
		// Wilderness loot contexts are ended; settlement POI contexts are sealed instead.
		if (BuriedSearchSite.wilderness(poi)) {
			LootNodeSavedData.get(player.level().getServer())
				.endMissionContext(active.poiUuid(), active.missionUuid());
		} else {
			LootNodeSavedData.get(player.level().getServer())
				.sealMissionContext(active.poiUuid(), active.missionUuid());
		}
	}

	/**
	 * The request is stored before clearing, so a failed clear stays pending and is retried on
	 * later processed ticks.
	 */
	private void requestNightGeneratorLightCleanup(MinecraftServer server, TraderMissionSavedData data,
			UUID missionUuid) {
		data.requestNightGeneratorLightCleanup(missionUuid);
		finishNightGeneratorLightCleanup(data, missionUuid,
			() -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
	}

	private void retryNightGeneratorLightCleanup(MinecraftServer server, TraderMissionSavedData data) {
		for (UUID missionUuid : data.pendingNightGeneratorLightCleanup()) {
			finishNightGeneratorLightCleanup(data, missionUuid,
				() -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
		}
	}

	/**
	 * Persisted light missions to queue after a reset: nulls and missions still active are
	 * dropped, duplicates removed, and the list sorted for a fixed order.
	 */
	static List<UUID> bootstrapNightGeneratorLightCleanupCandidates(TraderMissionSavedData data,
			List<UUID> persistedMissionUuids) {
		Objects.requireNonNull(data, "data");
		Objects.requireNonNull(persistedMissionUuids, "persistedMissionUuids");
		return persistedMissionUuids.stream()
			.filter(Objects::nonNull)
			.filter(missionUuid -> !data.hasNonTerminalActiveMission(missionUuid))
			.distinct()
			.sorted()
			.toList();
	}

	/**
	 * Cleanup finishes only for a pending mission whose lights were cleared; otherwise the entry
	 * stays pending.
	 */
	static boolean finishNightGeneratorLightCleanup(TraderMissionSavedData data, UUID missionUuid,
			BooleanSupplier clearPersistedLights) {
		Objects.requireNonNull(data, "data");
		Objects.requireNonNull(missionUuid, "missionUuid");
		Objects.requireNonNull(clearPersistedLights, "cleanup");
		return data.pendingNightGeneratorLightCleanup().contains(missionUuid)
			&& clearPersistedLights.getAsBoolean()
			&& data.finishNightGeneratorLightCleanup(missionUuid);
	}

	/**
	 * An unloaded target is retried, a loaded generator is ready, and any other loaded block
	 * counts as destroyed.
	 */
	static GeneratorCompletionDisposition generatorCompletionDisposition(boolean targetLoaded,
		boolean stationaryGenerator) {
		if (!targetLoaded) return GeneratorCompletionDisposition.RETRY;
		return stationaryGenerator ? GeneratorCompletionDisposition.READY
			: GeneratorCompletionDisposition.DESTROYED;
	}

	enum GeneratorCompletionDisposition { RETRY, DESTROYED, READY }

	/**
	 * Falls back to the player's current level when the target dimension isn't loaded.
	 */
	private static ServerLevel missionLevel(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			if (level.dimension().identifier().toString().equals(active.targetDimension())) return level;
		}
		return player.level();
	}

	/**
	 * Handles main-hand right-clicks only, since the event fires once per hand. A rally sign is
	 * handled whatever the mission phase; other clicks matter only during OBJECTIVE_ACTIVE and go
	 * to the generator, buried-supplies or satchel handling by mission type, cancelling the event
	 * when the click was used.
	 */
	public void onMissionBlockInteract(PlayerInteractEvent.RightClickBlock event) {
		if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
		if (event.getLevel().getBlockState(event.getPos()).is(RuntimeBlocks.RALLY_SIGN.get())) {
			onRallySignInteract(event, player);
			return;
		}
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
		if (active == null || active.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
				|| canonicalTrader(player, active.traderUuid(), active.settlementUuid(), active.tier()) == null) return;
		// Until the generator is done, every click for this mission type returns here, so the
		// satchel branch below is never reached for it.
		if (active.type().equals("GENERATOR_AND_CLEAR") && !active.generatorDone()) {
			WorldPoint target = generatorPosition(SettlementIndexSavedData.get(player.level().getServer())
				.poi(active.poiUuid()).orElse(null));
			if (target != null && target.dimension().equals(player.level().dimension().identifier().toString())
					&& target.blockPos().equals(event.getPos())
					&& NightGeneratorWorldEffects.isStationaryGenerator(event.getLevel()
						.getBlockState(event.getPos()))) {
				onNightGeneratorInteract(event, player, active, data, target);
			}
			return;
		}
		if ("BURIED_SUPPLIES".equals(active.type())) {
			if (BuriedMissionService.collect(player, active, event.getPos())) {
				DtcSettlements.radar().send(player, false);
				event.setCanceled(true);
				event.setCancellationResult(InteractionResult.SUCCESS);
			}
			return;
		}
		if (event.getLevel().getBlockState(event.getPos()).is(RuntimeBlocks.QUEST_SATCHEL.get())
				&& needsFetch(active.type())) {
			FetchAssignment assignment = SettlementIndexSavedData.get(player.level().getServer())
				.fetchAssignment(active.missionUuid()).orElse(null);
			if (assignment != null && assignment.position().blockPos().equals(event.getPos())
					&& satchels.collect(player.level(), active.poiUuid(), active.missionUuid())) {
				data.markFetchDone(player.getUUID(), active.missionUuid());
				DtcSettlements.radar().send(player, false);
				event.setCanceled(true);
				event.setCancellationResult(InteractionResult.SUCCESS);
			}
		}
	}

	/**
	 * The click is consumed up front whatever the outcome, so the block's normal use never runs.
	 */
	private void onNightGeneratorInteract(PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
			TraderMissionSavedData.ActiveMission active, TraderMissionSavedData data, WorldPoint target) {
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		NightGeneratorRun persisted = active.generatorRun();
		NightGeneratorMissionRuntime.InteractionDecision decision = NightGeneratorMissionRuntime.interact(active.missionUuid(),
			persisted, player.level().getGameTime(), B7Auftrag.uhr(player.level()));
		switch (decision.status()) {
			case ATTEMPT_STARTED -> {
				// The attempt takes effect only if the stored run is still the one read.
				if (!data.compareAndSetGeneratorRun(player.getUUID(), active.missionUuid(), persisted, decision.run())) return;
				nightGeneratorEffects.attemptStarted(player.level(), target, decision.run().attemptNumber());
				B7Auftrag.melde(player, Component.translatable("message.b7_settlements.generator_attempt_started",
					decision.run().attemptNumber(), decision.run().requiredAttempts()), true);
				DtcSettlements.radar().send(player, false);
			}
			case ALREADY_RUNNING -> {
				// Remaining ticks are rounded up to whole seconds, at least 1: 21 ticks gives (21
				// + 19) / 20 = 2 seconds, 0 ticks gives 1.
				int seconds = Math.max(1, (decision.run().remainingAttemptTicks() + 19) / 20);
				B7Auftrag.melde(player, Component.translatable(
					"message.b7_settlements.generator_already_running", seconds), true);
			}
			case ALREADY_SUCCEEDED -> completeNightGenerator(player, active, data, target);
			case OUTSIDE_NIGHT_WINDOW -> B7Auftrag.melde(player,
				Component.translatable("message.b7_settlements.generator_outside_window"), true);
			case FAILED, INVALID_TIME -> {
				// A changed run is stored before the mission is failed.
				if (decision.run() != null && !Objects.equals(persisted, decision.run())) {
					data.compareAndSetGeneratorRun(player.getUUID(), active.missionUuid(), persisted, decision.run());
				}
				failNightGeneratorMission(player, data.active(player.getUUID()), data,
					"message.b7_settlements.generator_deadline_failed");
			}
			default -> { }
		}
	}

	/**
	 * Starts the objective when the player clicks the sign at the stored target in the target
	 * dimension while travelling and the lifecycle is STARTED. Settlement POIs run a fixed
	 * sequence: night-window check, threat plan, reset plan, sign removal, property reset,
	 * generator check, lifecycle activation, type-specific activation and phase change. Failures
	 * after the reset use the abort that also guards reset loot.
	 */
	private void onRallySignInteract(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
		TraderMissionSavedData data = TraderMissionSavedData.get(player.level().getServer());
		TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
		if (active == null || active.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) return;
		if (canonicalTrader(player, active.traderUuid(), active.settlementUuid(), active.tier()) == null) return;
		if (!active.targetDimension().equals(player.level().dimension().identifier().toString())
				|| event.getPos().getX() != active.targetX()
				|| event.getPos().getY() != active.targetY()
				|| event.getPos().getZ() != active.targetZ()) return;
		MissionProgress progress = lifecycle.progress(player.level(), active.missionUuid()).orElse(null);
		PoiRecord poi = SettlementIndexSavedData.get(player.level().getServer())
			.poi(active.poiUuid()).orElse(null);
		if (progress == null || progress.phase() != MissionPhase.STARTED || poi == null) return;
		if (BuriedSearchSite.wilderness(poi)) {
			startWildernessRally(event, player, data, active, poi);
			return;
		}
		if (active.type().equals("GENERATOR_AND_CLEAR")
				&& !NightGeneratorPolicy.rallyAcceptanceOpen(B7Auftrag.uhr(player.level()))) {
			B7Auftrag.melde(player,
				Component.translatable("message.b7_settlements.night_mission_rally_closed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		try {
			SettlementIndexSavedData index = SettlementIndexSavedData.get(player.level().getServer());
			// An already recorded threat plan is reused; otherwise one is prepared from the POI,
			// lifecycle revision and the player's activity snapshot.
			MissionSleeperThreatPlan plan = index.sleeperThreatPlan(active.missionUuid())
				.orElseGet(() -> MissionSleeperThreatPlan.prepare(active.missionUuid(), player.getUUID(),
					poi, progress.revision(),
					CharacterProgressionApi.activitySnapshot(player.level().getServer(), player.getUUID())));
			// The plan is stored only on the server thread, for a live online player who owns it;
			// any failure is turned into an exception so both cases share one message.
			if (!player.level().getServer().isSameThread()
					|| player.isRemoved() || !player.isAlive()
					|| player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player
					|| !plan.ownerId().equals(player.getUUID())
					|| !index.recordSleeperThreatPlan(plan)) {
				throw new IllegalStateException("Mission sleeper plan is unavailable");
			}
		} catch (RuntimeException exception) {
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_start_failed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		MissionPropertyResetService.PreparedReset propertyPlan = propertyReset.prepare(player.level(), poi,
			active.missionUuid(), active.tier(), active.type());
		if (propertyPlan == null) {
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.property_reset_unavailable"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		// If the sign can't be hidden, the handler returns without aborting or cancelling the
		// event.
		if (!rallySigns.hide(player.level(), active.missionUuid())) return;
		// A failed reset aborts the start without the loot guard used after a reset.
		if (!BuriedMissionService.reset(player, active, propertyReset, propertyPlan).success()) {
			abortMissionStart(player, data, active);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.property_reset_failed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (active.type().equals("GENERATOR_AND_CLEAR")
				&& !generatorTargetReady(player.level().getServer(), generatorPosition(poi))) {
			abortMissionStartAfterReset(player, data, active, poi);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.generator_target_missing"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		DtcSettlements.explorationSleepers().resetForMission(player.level(), poi);
		if (!lifecycle.activateRally(player.level(), active.missionUuid())
				|| !lifecycle.beginObjective(player.level(), active.missionUuid())) {
			abortMissionStartAfterReset(player, data, active, poi);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_start_failed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if ("BURIED_SUPPLIES".equals(active.type())
				&& !BuriedMissionService.activate(player, active, poi)) {
			abortMissionStartAfterReset(player, data, active, poi);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_start_failed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (needsFetch(active.type()) && satchels.activate(player.level(), active.poiUuid(), active.missionUuid(),
				active.tier(), active.type(), ignored -> true).isEmpty()) {
			abortMissionStartAfterReset(player, data, active, poi);
			B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_start_failed"), true);
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (!data.transition(player.getUUID(), active.missionUuid(),
				TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
			abortMissionStartAfterReset(player, data, active, poi);
			return;
		}
		sleeperHints.start(active.missionUuid(), player.level().getServer().getTickCount());
		B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_started"), true);
		DtcSettlements.radar().send(player, false);
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	/**
	 * Abandons lifecycle and saved mission without checking results, then clears entities and
	 * refreshes the radar.
	 */
	private void abortMissionStart(ServerPlayer player, TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission active) {
		lifecycle.abandon(missionLevel(player, active), active.missionUuid());
		data.transition(player.getUUID(), active.missionUuid(), active.phase(),
			TraderMissionSavedData.Phase.ABANDONED);
		cleanupMissionEntities(player, active);
		B7Auftrag.belegFrei(player, active);
		DtcSettlements.radar().send(player, false);
	}

	/**
	 * Closes loot sessions and asks the loot data to fail-close the reset loot; the start is
	 * aborted in finally whether that worked, threw, or returned false, and a missing guard is
	 * logged.
	 */
	private void abortMissionStartAfterReset(ServerPlayer player, TraderMissionSavedData data,
			TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
		DtcSettlements.closeLootSessionsForPoi(active.poiUuid());
		boolean guardInstalled = false;
		try {
			LootNodeSavedData loot = LootNodeSavedData.get(player.level().getServer());
			guardInstalled = loot.abortUnstartedMissionContext(active.poiUuid(), active.missionUuid(),
				poi.lootNodes());
		} catch (RuntimeException exception) {
			LOGGER.error("DTC could not fail-close loot after mission-start failure for POI {} / mission {}",
				active.poiUuid(), active.missionUuid(), exception);
		} finally {
			abortMissionStart(player, data, active);
		}
		if (!guardInstalled) {
			LOGGER.error("DTC mission-start failure could not tombstone reset loot for POI {} / mission {}; the loot state remains fail-closed if persistence recovery is active",
				active.poiUuid(), active.missionUuid());
		}
	}

	/**
	 * Each clause requires a flag only for types that need it: CLEAR_AND_FETCH needs fetch and
	 * clear, GENERATOR_AND_CLEAR needs clear and generator, BURIED_SUPPLIES and the FETCH_ types
	 * need fetch.
	 */
	private static boolean objectivesComplete(TraderMissionSavedData.ActiveMission mission) {
		return (!"BURIED_SUPPLIES".equals(mission.type()) || mission.fetchDone())
			&& (!needsFetch(mission.type()) || mission.fetchDone())
			&& (!needsClear(mission.type()) || mission.clearDone())
			&& (!mission.type().equals("GENERATOR_AND_CLEAR") || mission.generatorDone());
	}
	/**
	 * The FETCH_ prefix covers FETCH_SUPPLIES, FETCH_MEDICAL and FETCH_TOOLS.
	 */
	static boolean needsFetch(String type) {
		return type.startsWith("FETCH_") || type.equals("CLEAR_AND_FETCH");
	}
	static boolean needsClear(String type) {
		return type.equals("CLEAR") || type.equals("CLEAR_AND_FETCH") || type.equals("GENERATOR_AND_CLEAR");
	}

	/** Maps a mission type to the lifecycle capability it requires. */
	static String capability(String type) {
		return switch (type) {
			case "CLEAR" -> "clear";
			case "CLEAR_AND_FETCH" -> "fetch_clear";
			case "GENERATOR_AND_CLEAR" -> "restore_power";
			case "BURIED_SUPPLIES" -> "investigation";
			// Every type not listed, including all FETCH_ types, maps to fetch.
			default -> "fetch";
		};
	}
	/**
	 * Rally point: the primary rally anchor, else the first anchor, else the centre of the mission
	 * bounds.
	 */
	private static WorldPoint target(PoiRecord poi) {
		return poi.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
			.or(() -> poi.rallyAnchors().stream().findFirst())
			.map(WorldRallyAnchor::position).orElseGet(() -> {
				BlockPos c = poi.missionBounds().center();
				return new WorldPoint(poi.dimension(), c.getX(), c.getY(), c.getZ());
			});
	}
	/**
	 * Radius of the same anchor, at least 2 (1.5 becomes 2); 4 when the POI has no rally anchors.
	 */
	private static double activationRadius(PoiRecord poi) {
		return poi.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
			.or(() -> poi.rallyAnchors().stream().findFirst())
			.map(anchor -> Math.max(2.0, anchor.activationRadius())).orElse(4.0D);
	}

	/** Returns the position of the single generator marker, or null when there is none or more than one. */
	static WorldPoint generatorPosition(PoiRecord poi) {
		return poi == null ? null : uniqueGeneratorPosition(poi.missionMarkers());
	}

	/**
	 * Returns null at the second generator marker; a null list or none found also gives null.
	 */
	static WorldPoint uniqueGeneratorPosition(List<WorldMissionMarker> markers) {
		if (markers == null) return null;
		WorldPoint unique = null;
		int count = 0;
		for (WorldMissionMarker marker : markers) {
			if (!isGeneratorMarker(marker)) continue;
			count++;
			if (count > 1) return null;
			unique = marker.position();
		}
		return count == 1 ? unique : null;
	}

	/**
	 * A generator mission needs the restore_power capability and exactly one generator marker.
	 */
	static boolean isGeneratorMissionPoi(PoiRecord poi) {
		return poi != null && poi.supportsCapability("restore_power")
			&& generatorPosition(poi) != null;
	}
	/**
	 * Candidates a POI can offer at a tier; POIs holding a trader anchor or not supporting the
	 * tier give none. The fetch types get variants 0, 1 and 2, which feed into the ordering hash
	 * and the mission id, and CLEAR_AND_FETCH needs tier 2 or higher.
	 */
	static List<Candidate> candidatesForPoi(PoiRecord poi, int tier) {
		if (poi == null || poi.traderAnchor() != null || !poi.supportsTier(tier)) return List.of();
		List<Candidate> candidates = new ArrayList<>();
		if (BuriedSearchSite.from(poi) != null) {
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.BURIED_SUPPLIES, 0));
		}
		if (poi.supportsCapability("fetch")) {
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_SUPPLIES, 0));
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_MEDICAL, 1));
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_TOOLS, 2));
		}
		if (poi.supportsCapability("clear")) {
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR, 0));
		}
		if (tier >= 2 && poi.supportsCapability("fetch_clear")) {
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR_AND_FETCH, 0));
		}
		if (isGeneratorMissionPoi(poi)) {
			candidates.add(new Candidate(poi, MissionRewardService.MissionType.GENERATOR_AND_CLEAR, 0));
		}
		return List.copyOf(candidates);
	}

	static boolean isGeneratorMarker(WorldMissionMarker marker) {
		return marker != null && "generator_anchor".equals(marker.markerType());
	}

	/**
	 * A generator target is ready only when its level and chunk are loaded and the block there is
	 * a stationary generator.
	 */
	private static boolean generatorTargetReady(MinecraftServer server, WorldPoint target) {
		if (target == null) return false;
		ServerLevel level = serverLevel(server, target.dimension());
		return level != null && chunkLoaded(level, target.blockPos())
			&& NightGeneratorWorldEffects.isStationaryGenerator(level.getBlockState(target.blockPos()));
	}
	/**
	 * Squared 3D distance between block coordinates.
	 */
	private static double distanceSquared(BlockPos position, int x, int y, int z) {
		double dx = position.getX() - x, dy = position.getY() - y, dz = position.getZ() - z;
		return dx * dx + dy * dy + dz * dz;
	}
	/**
	 * Scores each candidate with a hash of world seed, trader, stock epoch, POI, type and variant.
	 */
	static List<Candidate> orderCandidates(long worldSeed, UUID traderUuid, long stockEpoch, List<Candidate> candidates) {
		return orderCandidates(candidates, candidate -> stableHash(worldSeed, traderUuid, stockEpoch,
			candidate.poi().poiUuid(), candidate.type(), candidate.variant()));
	}
	/**
	 * Sorts ascending by score, with equal scores ordered by POI UUID, so the order never depends
	 * on input order.
	 */
	static List<Candidate> orderCandidates(List<Candidate> candidates, ToLongFunction<Candidate> score) {
		List<ScoredCandidate> scored = new ArrayList<>(candidates.size());
		for (Candidate candidate : candidates) scored.add(new ScoredCandidate(candidate, score.applyAsLong(candidate)));
		scored.sort(Comparator
			.comparingLong(ScoredCandidate::score)
			.thenComparing(scoredCandidate -> scoredCandidate.candidate().poi().poiUuid()));
		return scored.stream().map(ScoredCandidate::candidate).toList();
	}

	/**
	 * Gives each ordered candidate its mission id and skips ids the player completed or whose
	 * lifecycle already ended; the diversity selector then picks up to five, keyed by POI and
	 * type.
	 */
	static List<SelectedCandidate> selectFiveCandidates(List<Candidate> ordered, UUID trader, long stockEpoch,
			Set<UUID> completed, SettlementIndexSavedData index) {
		if (ordered.isEmpty()) return List.of();
		List<SelectedCandidate> selections = new ArrayList<>(ordered.size());
		for (Candidate candidate : ordered) {
			UUID missionUuid = missionUuid(trader, stockEpoch, candidate, 0);
			boolean terminal = index.missionProgress(missionUuid)
				.map(progress -> progress.phase().terminal()).orElse(false);
			if (completed.contains(missionUuid) || terminal) continue;
			selections.add(new SelectedCandidate(candidate, missionUuid));
		}
		return MissionOfferDiversitySelector.select(selections, 5,
			selection -> selection.candidate().poi().poiUuid(),
			selection -> selection.candidate().type());
	}

	/** Candidate identity is stable for one trader stock epoch but changes after an epoch advance. */
	private static UUID missionUuid(UUID trader, long stockEpoch, Candidate candidate, int requestIndex) {
		// Name-based UUID from the pipe-joined fields: the same trader, epoch, POI, type, variant
		// and index always give the same id, which keeps completed missions filtered out on
		// reopen.
		return UUID.nameUUIDFromBytes((
			"dtc-mission|" + trader + "|" + stockEpoch + "|" + candidate.poi().poiUuid() + "|" +
			candidate.type() + "|" + candidate.variant() + "|" + requestIndex).getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * SHA-256 over each value's String.valueOf text followed by byte 31, so null hashes as the
	 * text null. The first 8 digest bytes are read as a big-endian long and masked to be
	 * non-negative.
	 */
	private static long stableHash(Object... values) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (Object value : values) {
				digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 31);
			}
			return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
		} catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
	}

	/**
	 * Asks WildernessBuriedSites for a site near the trader and, when the derived mission id has
	 * no progress and the POI isn't registered yet, builds a BURIED_SUPPLIES offer, caches it for
	 * accept() and adds it to the list.
	 */
	private void addWildernessOffer(ServerPlayer player, MacroPlanTraderChain.Trader trader, long epoch,
			SettlementIndexSavedData index, List<TraderMenuData.MissionOfferView> offers) {
		WildernessBuriedSites.select(player.level(), trader.settlementUuid(), player.getUUID(),
			trader.anchor().position().blockPos(), trader.tier(),
			wildernessEpoch(player, epoch)).ifPresent(site -> {
				PoiRecord poi = site.poi();
				Candidate candidate = new Candidate(poi, MissionRewardService.MissionType.BURIED_SUPPLIES, 0);
				UUID missionUuid = missionUuid(trader.traderEntityUuid(), epoch, candidate, 0);
				if (index.missionProgress(missionUuid).isPresent() || index.poi(poi.poiUuid()).isPresent()) return;
				WorldPoint target = target(poi);
				int distance = (int) Math.round(Math.sqrt(poi.missionBounds()
					.horizontalDistanceSquared(player.blockPosition())));
				TraderMenuData.MissionOfferView offer = new TraderMenuData.MissionOfferView(
					missionUuid, poi.poiUuid(), "BURIED_SUPPLIES", trader.tier(), distance,
					poi.buildingId(),
					rewards.moneyReward(MissionRewardService.MissionType.BURIED_SUPPLIES, trader.tier()),
					target.dimension(), target.x(), target.y(), target.z(), activationRadius(poi));
				wildernessOffers.put(player.getUUID(), new WildernessOffer(player.level().getServer(),
					trader.traderEntityUuid(), trader.settlementUuid(), offer, site));
				offers.add(offer);
			});
	}

	/** While the player has an active mission, the stock epoch is mixed with that mission's id. */
	private static long wildernessEpoch(ServerPlayer player, long stockEpoch) {
		// The active mission's id is hashed with the stock epoch, so the value passed to select
		// and warm differs while a mission is running.
		TraderMissionSavedData.ActiveMission active = TraderMissionSavedData.get(player.level().getServer())
			.active(player.getUUID());
		return active == null ? stockEpoch
			: stableHash(stockEpoch, active.missionUuid());
	}

	/**
	 * For each online player without a running mission who stands within 48 blocks of a trader in
	 * the same dimension, pre-warms wilderness site selection with the epoch of the current world
	 * day; afterwards cached offers of players no longer online are dropped.
	 */
	private void warmWildernessOffers(MinecraftServer server) {
		MacroPlanTraderChain.Chain chain = MacroPlanTraderChain.resolve(server).orElse(null);
		if (chain == null) return;
		TraderMissionSavedData data = TraderMissionSavedData.get(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			TraderMissionSavedData.ActiveMission active = data.active(player.getUUID());
			if (active != null && !active.phase().terminal()) continue;
			for (MacroPlanTraderChain.Trader trader : chain.traders()) {
				WorldPoint anchor = trader.anchor().position();
				if (!anchor.dimension().equals(player.level().dimension().identifier().toString())
						|| player.blockPosition().distSqr(anchor.blockPos()) > 48.0 * 48.0) continue;
				long stockEpoch = new TraderStockService().stockEpoch(
					MissionPropertyResetService.worldDay(player.level()));
				WildernessBuriedSites.warm(player.level(), trader.settlementUuid(), player.getUUID(),
					anchor.blockPos(), trader.tier(), wildernessEpoch(player, stockEpoch));
			}
		}
		wildernessOffers.keySet().removeIf(uuid -> server.getPlayerList().getPlayer(uuid) == null);
	}

	/**
	 * A site still preparing counts as shown. If a sign snapshot exists for the mission, the sign
	 * block must still stand at the target; otherwise the site must pass
	 * WildernessBuriedSites.safe before the sign is shown.
	 */
	private boolean showWildernessRally(ServerLevel level, PoiRecord site,
			TraderMissionSavedData.ActiveMission active) {
		if (WildernessBuriedSites.preparing(level, site)) return true;
		BlockPos signPos = target(site).blockPos();
		Block sign = RuntimeBlocks.RALLY_SIGN.get();
		StoredBlockSnapshot stored = SettlementIndexSavedData.get(level.getServer())
			.blockSnapshot(RallySignMissionService.leaseId(active.missionUuid()))
			.orElse(null);
		if (stored != null) {
			return stored.position().equals(WorldPoint.of(level, signPos))
				&& level.getBlockState(signPos).is(sign);
		}
		return WildernessBuriedSites.safe(level, site)
			&& rallySigns.show(level, site.poiUuid(), active.missionUuid(), sign.defaultBlockState());
	}

	/**
	 * Starts a wilderness objective. The click is consumed unless B7Auftrag.kreativSperre stops it
	 * first, and a site still preparing returns without change. All steps must succeed in order:
	 * sign restore, site check, lifecycle activation, loot context, buried activation and phase
	 * change; any false or exception aborts the mission.
	 */
	private void startWildernessRally(PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
			TraderMissionSavedData data, TraderMissionSavedData.ActiveMission active, PoiRecord site) {
		if (B7Auftrag.kreativSperre(event, player)) return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		ServerLevel level = player.level();
		if (WildernessBuriedSites.preparing(level, site)) return;
		try {
			if (WildernessTemporaryBlocks.restore(level, RallySignMissionService.leaseId(active.missionUuid()),
						RuntimeBlocks.RALLY_SIGN.get())
					&& WildernessBuriedSites.safe(level, site)
					&& lifecycle.activateRally(level, active.missionUuid())
					&& lifecycle.beginObjective(level, active.missionUuid())
					&& LootNodeSavedData.get(level.getServer()).beginMissionContext(active.poiUuid(),
						active.missionUuid(), active.type(), active.tier(),
						MissionPropertyResetService.worldDay(level), 0L)
					&& BuriedMissionService.activate(player, active, site)
					&& data.transition(player.getUUID(), active.missionUuid(),
						TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
						TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
				B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_started"), true);
				DtcSettlements.radar().send(player, false);
				return;
			}
		} catch (RuntimeException exception) {
			LOGGER.warn("Could not activate wilderness excavation {}", active.missionUuid(), exception);
		}
		abortMissionStart(player, data, active);
		B7Auftrag.melde(player,
			Component.translatable("message.b7_settlements.wilderness_site_unavailable"), true);
	}

	/**
	 * Retires a wilderness site once nothing uses it. It is kept while a buried search runs
	 * without progress, while its mission is active or searched, while a non-terminal lifecycle
	 * can't be abandoned, or while the rally sign snapshot is still stored; otherwise the loot
	 * context and waves end and the POI is removed.
	 */
	private void retireWilderness(ServerLevel level, TraderMissionSavedData data, UUID site) {
		SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
		MissionProgress progress = index.wildernessMissionProgress(site).orElse(null);
		if (progress == null && data.buriedSearches().stream().anyMatch(run -> run.poiId().equals(site))) {
			return;
		}
		if (progress != null) {
			UUID mission = progress.questUuid();
			if (data.hasNonTerminalActiveMission(mission) || data.buriedSearch(mission) != null) return;
			if (!progress.phase().terminal() && !lifecycle.abandon(level, mission)) return;
			if (index.blockSnapshot(RallySignMissionService.leaseId(mission)).isPresent()) return;
			LootNodeSavedData.get(level.getServer()).endMissionContext(site, mission);
			WildernessBuriedWaves.retire(level, mission, site);
		}
		index.retireWildernessPoi(site);
	}

	/**
	 * Cached wilderness offer with the server instance it was made on, so an entry can't be
	 * matched on another server.
	 */
	private record WildernessOffer(MinecraftServer server, UUID trader, UUID settlement,
			TraderMenuData.MissionOfferView offer, WildernessBuriedSites.Site site) {}

	/**
	 * variant separates the fetch types of one POI; other types use 0.
	 */
	record Candidate(PoiRecord poi, MissionRewardService.MissionType type, int variant) {}
	record SelectedCandidate(Candidate candidate, UUID missionUuid) {}
	private record ScoredCandidate(Candidate candidate, long score) {}

	/**
	 * Tick gate. It resets on first use, when handed a different server object (checked by
	 * identity) or when the tick count goes back, and it processes a tick once the count reaches
	 * the next due tick. Reset at tick 100: ticks 100, 110 and 120 are processed, ticks 101 to 109
	 * are not.
	 */
	static final class MissionTickGate {
		private Object serverIdentity;
		private int lastServerTick;
		private long nextProcessedTick;
		private boolean initialized;

		Decision update(Object serverIdentity, int serverTick) {
			boolean reset = !initialized || this.serverIdentity != serverIdentity
				|| serverTick < lastServerTick;
			if (reset) {
				this.serverIdentity = serverIdentity;
				nextProcessedTick = serverTick;
				initialized = true;
			}
			lastServerTick = serverTick;

			boolean process = serverTick >= nextProcessedTick;
			// Computed as a long so that adding 10 near the int maximum can't overflow.
			if (process) nextProcessedTick = (long) serverTick + 10L;
			return new Decision(reset, process);
		}

		void clear() {
			serverIdentity = null;
			lastServerTick = 0;
			nextProcessedTick = 0L;
			initialized = false;
		}

		record Decision(boolean runtimeReset, boolean processTick) {}
	}
	/**
	 * Results of menu actions; ACTIVE_MISSION means another mission stands in the way.
	 */
	public enum ActionResult { ACCEPTED, REWARDED, ABANDONED, ACTIVE_MISSION, UNAVAILABLE }
}

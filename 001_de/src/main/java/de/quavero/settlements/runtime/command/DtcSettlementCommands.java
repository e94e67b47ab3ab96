/*
 * Registers a gamemaster-only "dtcsettlements" command tree and implements each subcommand as a
 * static handler that reads server state and reports it back to the command source. The assets,
 * config and plan handlers read the runtime asset snapshot pinned to the source's level. The
 * stats, index and poi handlers read the settlement index saved data or the settlement API. The
 * phasetest branch advances a player's trader mission progress, but only after an exact
 * confirmation word and only on an integrated server whose world seed equals a fixed constant.
 * Each handler returns a count as the command result, or 0 when it refuses or fails.
 */
package de.quavero.settlements.runtime.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.worldgen.NaturalSettlementPlacementPolicy;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DtcSettlementCommands {
    /**
     * The only world seed on which phasetest progress is accepted; isPhaseEightWorld compares
     * against it.
     */
    static final long PHASE_EIGHT_TEST_SEED = 9_028_626_700_686_548_717L;

    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private DtcSettlementCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every subcommand hangs off this one root, so the gamemaster permission requirement also
        // covers the phasetest branch that is attached last.
        dispatcher.register(Commands.literal("dtcsettlements")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("assets").executes(context -> assets(context.getSource())))
            .then(Commands.literal("config").executes(context -> config(context.getSource())))
            .then(Commands.literal("stats").executes(context -> stats(context.getSource())))
            .then(Commands.literal("plan")
                .then(Commands.argument("seed", LongArgumentType.longArg())
                    .then(Commands.argument("size", StringArgumentType.word())
                        .then(Commands.argument("profile", StringArgumentType.word())
                            .executes(context -> plan(context.getSource(),
                                LongArgumentType.getLong(context, "seed"),
                                StringArgumentType.getString(context, "size"),
                                StringArgumentType.getString(context, "profile")))))))
            .then(Commands.literal("index")
                .executes(context -> index(context.getSource(), 512))
                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 65_536))
                    .executes(context -> index(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))))
            .then(Commands.literal("poi")
                .then(Commands.argument("uuid", StringArgumentType.word())
                    .executes(context -> poi(context.getSource(), StringArgumentType.getString(context, "uuid")))))
            .then(phaseTestCommand()));
    }

    /**
     * Builds the "phasetest missions <count> <confirmation>" branch, where count is bounded to
     * 1..15 by its argument type; the caller attaches it under the permission-checked root.
     */
    static LiteralArgumentBuilder<CommandSourceStack> phaseTestCommand() {
        return LiteralArgumentBuilder.<CommandSourceStack>literal("phasetest")
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("missions")
                .then(RequiredArgumentBuilder.<CommandSourceStack, Integer>argument("count", IntegerArgumentType.integer(1, 15))
                    .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("confirmation", StringArgumentType.word())
                        .executes(context -> phaseEightMissions(context.getSource(),
                            IntegerArgumentType.getInteger(context, "count"),
                            StringArgumentType.getString(context, "confirmation"))))));
    }

    /**
     * Records up to the requested number of synthetic CLEAR missions at the player's highest
     * unlocked tier, never beyond that tier's threshold, and returns how many actually counted.
     */
    private static int phaseEightMissions(CommandSourceStack source, int requested, String confirmation)
        throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the server
        // console, before any other check runs.
        ServerPlayer player = source.getPlayerOrException();
        // The confirmation must match the literal word exactly; any other text refuses without
        // touching progress.
        if (!"confirm_test_world".equals(confirmation)) {
            source.sendFailure(Component.literal("Phase-8 test progress refused: append confirm_test_world"));
            return 0;
        }
        if (!isPhaseEightWorld(source.getServer().isSingleplayer(), source.getLevel().getSeed())) {
            source.sendFailure(Component.literal("Phase-8 test progress is restricted to the integrated fixed-seed test world"));
            return 0;
        }
        TraderProgressionService progression = DtcSettlements.progression();
        TraderProgressionSavedData.PlayerProgress state =
            TraderProgressionSavedData.get(source.getServer()).player(player.getUUID());
        int tier = state.highestUnlockedTier();
        // Only tiers 1 through 5 have countable missions; a value outside that range ends the
        // command with a failure.
        if (tier < 1 || tier > 5) {
            source.sendFailure(Component.literal("No countable Phase-8 mission tier remains"));
            return 0;
        }
        // An empty Optional, meaning no mission settlement exists for this tier, is reported the
        // same way as inactive progression.
        UUID settlement = progression.missionSettlement(source.getServer(), tier).orElse(null);
        if (settlement == null) {
            source.sendFailure(Component.literal("DTC progression is not active in this test world"));
            return 0;
        }
        TraderProgressionService.PlayerView view = progression.view(player, settlement);
        if (!view.progressionActive()) {
            source.sendFailure(Component.literal("DTC progression is not active in this test world"));
            return 0;
        }
        int before = view.progress();
        // Caps the work at the threshold. For example, progress 3, threshold 10 and count 15 give
        // target 10, so seven missions are recorded; if progress already equals the threshold, the
        // loop does not run.
        int target = Math.min(view.threshold(), before + requested);
        // Sequence numbers continue from the current progress, so each run derives mission UUIDs
        // that the earlier runs did not use.
        for (int sequence = before; sequence < target; sequence++) {
            progression.recordSuccessfulNormalMission(player, phaseEightMissionUuid(player.getUUID(), tier, sequence),
                MissionRewardService.MissionType.CLEAR, tier);
        }
        // Reads a fresh view, because the earlier view still holds the progress from before the
        // missions were recorded.
        int after = progression.view(player, settlement).progress();
        source.sendSuccess(() -> Component.literal("Phase-8 mission progress T" + tier + ": " + before
            + "/" + view.threshold() + " -> " + after + "/" + view.threshold()), false);
        // Clamps at zero so the command result is never negative, even if progress reads lower
        // afterwards.
        return Math.max(0, after - before);
    }

    static boolean isPhaseEightWorld(boolean integratedServer, long seed) {
        // Both conditions are required: the matching seed on a dedicated server is still refused.
        return integratedServer && seed == PHASE_EIGHT_TEST_SEED;
    }

    // Deterministic per player, tier and sequence, so the same test mission is never counted twice.
    static UUID phaseEightMissionUuid(UUID playerUuid, int tier, int sequence) {
        // The key joins player UUID, tier and sequence with colons; nameUUIDFromBytes hashes its
        // UTF-8 bytes into a name-based UUID, so equal inputs always give the same UUID.
        String key = "dtc-phase8:" + playerUuid + ":" + tier + ":" + sequence;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    private static int assets(CommandSourceStack source) {
        RuntimeAssetCatalog.Snapshot assets = pinnedAssets(source);
        source.sendSuccess(() -> Component.literal("DTC assets: "
            + assets.buildingDefinitions().size() + " buildings, "
            + assets.roadDefinitions().size() + " roads, "
            + assets.roadProfiles().size() + " profiles; generation "
            + assets.generation()), false);
        // The result counts building and road definitions only; road profiles appear in the
        // message but are not added.
        return assets.buildingDefinitions().size() + assets.roadDefinitions().size();
    }

    private static int config(CommandSourceStack source) {
        // Uses the worldgen configuration from the level's pinned snapshot, so it reflects what
        // generation on this level actually uses.
        RuntimeWorldgenConfiguration config = pinnedAssets(source).worldgenConfiguration();
        RuntimeWorldgenConfiguration.FrequencyRule frequency = config.activeFrequency();
        // A fresh placement policy derives the effective spacing and the guaranteed axis gap from
        // the active frequency rule, which are shown next to the raw spacing and separation.
        NaturalSettlementPlacementPolicy.Geometry geometry =
            new NaturalSettlementPlacementPolicy().geometry(frequency);
        source.sendSuccess(() -> Component.literal("DTC config: preset="
            + config.activePreset() + ", vanillaVillages=" + config.vanillaVillageMode()
            + ", profile=" + config.roadProfile()
            + ", spacing=" + frequency.spacingChunks()
            + ", effectiveSpacing=" + geometry.effectiveSpacingChunks()
            + ", separation=" + frequency.separationChunks()
            + ", guaranteedAxisGap=" + geometry.guaranteedAxisSeparationChunks()
            + ", minimumCityDistance=" + frequency.minimumDistanceBetweenCities()
            + ", salt=" + frequency.settlementSalt()), false);
        return 1;
    }

    private static int stats(CommandSourceStack source) {
        // Counts come from the server-wide settlement index saved data, while the template count
        // comes from the process-wide structure template cache.
        SettlementIndexSavedData index = SettlementIndexSavedData.get(source.getServer());
        source.sendSuccess(() -> Component.literal("DTC stats: settlements=" + index.settlementCount()
            + ", POIs=" + index.poiCount()
            + ", generatedStructureParts=" + index.generatedStructurePartCount()
            + ", cachedTemplates=" + StructureTemplateCache.get().size()), false);
        return index.settlementCount();
    }

    private static int plan(CommandSourceStack source, long seed, String sizeText, String profileId) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale; a name that
            // matches no constant makes valueOf throw IllegalArgumentException, which the catch
            // below reports.
            SettlementSize size = SettlementSize.valueOf(sizeText.toUpperCase(Locale.ROOT));
            RuntimeAssetCatalog.Snapshot assets = pinnedAssets(source);
            // An unknown profile id is turned into an IllegalArgumentException with a readable
            // message, so it is handled by the same catch.
            RoadModels.RoadProfile profile = assets.roadProfile(profileId)
                .orElseThrow(() -> new IllegalArgumentException("unknown road profile " + profileId));
            // Plans purely from the seed and the pinned asset data, without placing anything in
            // the world; settlement rules are supplied lazily through a method reference to the
            // configuration.
            SettlementPlan result = new SettlementPlanner().plan(seed, size, profile,
                assets.plannerRoads(), assets.plannerBuildings(),
                assets.worldgenConfiguration()::settlementRules);
            source.sendSuccess(() -> Component.literal("DTC plan " + result.settlementId()
                + ": requested=" + result.requestedSize() + ", actual=" + result.actualSize()
                + ", roads=" + result.roads().size() + ", plots=" + result.plots().size()
                + ", buildings=" + result.buildings().size()
                + (result.notes().isEmpty() ? "" : ", notes=" + String.join("; ", result.notes()))), false);
            return result.buildings().size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.sendFailure(Component.literal("DTC plan failed: " + exception.getMessage()));
            return 0;
        }
    }

    private static int index(CommandSourceStack source, int radius) {
        // Converts the source's exact position to the block that contains it before the radius
        // search.
        BlockPos position = BlockPos.containing(source.getPosition());
        SettlementApi api = DtcSettlementsApi.get(source.getServer());
        List<SettlementRecord> settlements = api.findSettlementsAround(source.getLevel(), position, radius);
        SettlementIndexSavedData index = SettlementIndexSavedData.get(source.getServer());
        source.sendSuccess(() -> Component.literal("DTC index: " + index.settlementCount()
            + " settlements / " + index.poiCount()
            + " POIs globally; " + settlements.size() + " settlements within " + radius + " blocks"
            + (settlements.isEmpty() ? "" : "; nearest=" + settlements.getFirst().settlementUuid())), false);
        return settlements.size();
    }

    /**
     * Resolves the runtime assets through the pinned worldgen context for the source's level,
     * which the assets, config and plan handlers share.
     */
    private static RuntimeAssetCatalog.Snapshot pinnedAssets(CommandSourceStack source) {
        return PinnedWorldgenContexts.get().require(source.getLevel()).runtimeAssets();
    }

    private static int poi(CommandSourceStack source, String uuidText) {
        try {
            // Malformed UUID text throws IllegalArgumentException here and is reported by the
            // catch as an invalid POI UUID.
            UUID uuid = UUID.fromString(uuidText);
            Optional<PoiRecord> poi = DtcSettlementsApi.get(source.getServer()).getPoiByUuid(uuid);
            if (poi.isEmpty()) {
                source.sendFailure(Component.literal("Unknown DTC POI " + uuid));
                return 0;
            }
            // Cannot throw at this point, because the empty case has already returned.
            PoiRecord value = poi.orElseThrow();
            source.sendSuccess(() -> Component.literal("DTC POI " + value.poiUuid()
                + ": building=" + value.buildingId()
                + ", dimension=" + value.dimension()
                + ", settlement=" + value.settlementUuid()
                + ", sleepers=" + value.sleeperAnchors().size()
                + ", fetchCandidates=" + value.fetchCandidates().size()), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Invalid POI UUID: " + uuidText));
            return 0;
        }
    }
}

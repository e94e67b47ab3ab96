/*
 * Turns a player's unlocked progression, the danger zone under a position and a caller's profile
 * cap into a loot tier from 1 to 6. Both rolling paths take the cap as the lower of the player
 * tier and the clamped profile maximum, and derive an entry stage from the zone. They then seed a
 * RandomSource from the world seed, position, salt, cap and stage, and draw from TierDistribution
 * weights reshaped by adjustedWeights using ranks from the team quote. Identical inputs therefore
 * repeat the same draw sequence.
 */
package de.quavero.settlements.runtime.api;

import de.morau.dtccore.api.DangerZoneApi;
import de.morau.dtccore.tier.TierDistribution;
import de.morau.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Maps player, location and POI info onto a DTC-Core loot tier.
 */
public final class LootProgressionApi {
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 6;
    private LootProgressionApi() {}

    /** The loot tier currently unlocked for a player, from progression data when active, otherwise from economy data. */
    public static int highestUnlockedTier(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // Progression data wins whenever the progression system is active for this server; economy
        // data is only the fallback, and both results are clamped to 1..6.
        if (DtcSettlements.progression().active(player.level().getServer()))
            return clamp(TraderProgressionSavedData.get(player.level().getServer()).player(player.getUUID()).highestUnlockedTier());
        return clamp(TraderEconomySavedData.get(player.level().getServer()).tier(player.getUUID()));
    }

    /** Loot tier from DTC-Core's danger zone: start forest 1, desert 3, radioactive 5. Never below 1. */
    public static int biomeTier(ServerLevel level, BlockPos position) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // Results range from 1 to 5, so tier 6 never comes from the biome alone.
        return switch (DangerZoneApi.zoneAt(level, position.getX(), position.getZ())) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 2;
            case DESERT -> 3;
            case SNOW -> 4;
            case RADIOACTIVE -> 5;
        };
    }

    /**
     * Rolls the loot tier of a container. The maximum is the player's unlocked tier capped by the profile
     * maximum; the entry stage is the higher of the biome tier and the local difficulty tier. The roll is
     * seeded from the world seed, the block position and the salt, so equal inputs give the same tier.
     */
    public static int rollTier(ServerPlayer player, BlockPos position, int profileMaximumTier,
            int localDifficultyTier, String stableSalt) {
        TeamLootAccess.Selection leistung = TeamLootAccess.capture(player);
        int spielerCap = highestUnlockedTier(player);
        // Example: unlocked tier 4 and profile maximum 6 give cap 4; a desert (3) with local
        // difficulty 2 gives entry stage 3.
        int weltCap = Math.min(spielerCap, clamp(profileMaximumTier));
        int eintritt = Math.max(biomeTier(player.level(), position), clamp(localDifficultyTier));
        RandomSource random = progressionRandom(player.level(), position, stableSalt, weltCap, eintritt);
        int[] verteilung = TierDistribution.weights();
        TeamLootRead.Quote schluessel = leistung.quote();
        return rollWeightedTier(verteilung, eintritt, weltCap, schluessel.searchRank(), schluessel.otherTeamRank(), random);
    }

    /** Rolls a furniture tier with a local difficulty tier of 1. */
    public static int rollFurnitureTier(ServerPlayer player, BlockPos position, int profileMaximumTier,
            String stableSalt) {
        // Biome tiers are at least 1, so passing 1 makes the entry stage equal the biome tier.
        return rollTier(player, position, profileMaximumTier, 1, stableSalt);
    }

    /**
     * Rolls a tier for each stack supported by DTC-Core tiers or the survival loot quality bridge and applies
     * it to the matching components. Returns the number of changed stacks.
     */
    public static int applyFurnitureTiers(ServerPlayer player, BlockPos position, int profileMaximumTier,
            String stableSalt, List<ItemStack> stacks) {
        Objects.requireNonNull(stacks, "stacks");
        TeamLootAccess.Selection leistung = TeamLootAccess.capture(player);
        int weltCap = Math.min(highestUnlockedTier(player), clamp(profileMaximumTier));
        int eintritt = biomeTier(player.level(), position);
        // One RandomSource serves the whole list, so each eligible stack takes the next draw, and
        // reordering the list changes which stack gets which tier; stacks supported by neither
        // system draw nothing.
        RandomSource random = progressionRandom(player.level(), position, stableSalt, weltCap, eintritt);
        int[] verteilung = TierDistribution.weights();
        int changed = 0;
        for (ItemStack stack : stacks) {
            boolean coreless = TieredToolSystem.resolve(stack).isPresent();
            boolean survivalless = SurvivalLootQualityBridge.supports(stack);
            if (!coreless && !survivalless)
                continue;
            TeamLootRead.Quote schluessel = leistung.quote();
            int tier = rollWeightedTier(verteilung, eintritt, weltCap, schluessel.searchRank(), schluessel.otherTeamRank(), random);
            // A stack supported by both systems gets the same tier in each and is counted once.
            if (coreless)
                TieredToolSystem.setTier(stack, tier);
            if (survivalless)
                SurvivalLootQualityBridge.apply(stack, tier);
            ++changed;
        }
        return changed;
    }

    /**
     * These overloads default the missing search and team ranks to 0.
     */
    static int rollWeightedTier(int[] baseWeights, int localDifficultyTier, int maximumTier, RandomSource random) {
        return rollWeightedTier(baseWeights, localDifficultyTier, maximumTier, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int localDifficultyTier, int maximumTier,
            int searchRank, RandomSource random) {
        return rollWeightedTier(baseWeights, localDifficultyTier, maximumTier, searchRank, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int localDifficultyTier, int maximumTier,
            int searchRank, int teamRank, RandomSource random) {
        if (baseWeights == null || baseWeights.length != MAX_TIER)
            throw new IllegalArgumentException("exactly six base tier weights are required");
        // adjustedWeights returns only `maximum` weights, so the roll never exceeds the clamped
        // cap.
        int maximum = clamp(maximumTier);
        long[] weights = adjustedWeights(baseWeights, localDifficultyTier, maximum, searchRank, teamRank);
        long total = 0;
        for (long weight : weights)
            total = Math.addExact(total, weight);
        // floorMod keeps the pick in 0..total-1 even for negative nextLong values, and addExact
        // above throws rather than wraps on overflow. Example: with weights 10000, 10000 and 16000
        // and a pick of 15000, 5000 is left after tier 1 and -5000 after tier 2, so tier 2 is
        // returned.
        long selected = Math.floorMod(random.nextLong(), total);
        for (int index = 0; index < weights.length; ++index) {
            selected -= weights[index];
            if (selected < 0)
                return index + 1;
        }
        return maximum;
    }

    static long[] adjustedWeights(int[] baseWeights, int localDifficultyTier, int maximumTier) {
        return adjustedWeights(baseWeights, localDifficultyTier, maximumTier, 0);
    }

    static long[] adjustedWeights(int[] baseWeights, int localDifficultyTier, int maximumTier,
            int searchRank) {
        return adjustedWeights(baseWeights, localDifficultyTier, maximumTier, searchRank, 0);
    }

    static long[] adjustedWeights(int[] baseWeights, int localDifficultyTier, int maximumTier,
            int searchRank, int teamRank) {
        // Search rank must lie in 0..5; team rank is not range-checked here.
        if (searchRank < 0 || searchRank > 5) throw new IllegalArgumentException("invalid search rank");
        if (baseWeights == null || baseWeights.length != MAX_TIER)
            throw new IllegalArgumentException("exactly six base tier weights are required");
        int maximum = clamp(maximumTier);
        int entry = clamp(localDifficultyTier);
        // Only tiers from 1 up to the clamped maximum get a weight, and only those base weights
        // are checked.
        long[] result = new long[maximum];
        double step = TeamLootRules.step(entry, searchRank, teamRank);
        for (int index = 0; index < maximum; ++index) {
            if (baseWeights[index] <= 0)
                throw new IllegalArgumentException("tier weights must be positive");
            // Tier index i is scaled by step to the power i and then by 1000, so fractions survive
            // rounding; the floor of 1 keeps every allowed tier reachable. Example with step 2:
            // base weights 10, 5 and 4 become 10000, 10000 and 16000.
            result[index] = Math.max(1L, Math.round(baseWeights[index] * Math.pow(step, index) * 1000D));
        }
        return result;
    }

    private static RandomSource progressionRandom(ServerLevel level, BlockPos position,
            String stableSalt, int maximum, int stage) {
        // The world seed is combined with the mixed position and the mixed salt hash; cap and
        // stage land in separate high bit ranges because both are at most 6, and the result is
        // mixed again. A null salt seeds like an empty one.
        long seed = level.getSeed() ^ mix64(position.asLong());
        seed ^= mix64(Objects.requireNonNullElse(stableSalt, "").hashCode());
        seed ^= (long) maximum << 52 ^ (long) stage << 44;
        return RandomSource.create(mix64(seed));
    }

    /**
     * Shift-xor and multiply rounds spread every input bit across the result, so neighbouring
     * positions give unrelated seeds.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static int clamp(int tier) { return Math.max(MIN_TIER, Math.min(MAX_TIER, tier)); }
}

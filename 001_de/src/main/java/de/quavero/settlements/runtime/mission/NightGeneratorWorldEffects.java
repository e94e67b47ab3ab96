/*
 * Plays sounds and smoke at a night generator as a mission goes through its start, running, retry
 * and acknowledgment steps. When the mission completes, it places a full-strength light block
 * above the generator through TemporaryBlockStateService. Each light is held under a lease id
 * built from the mission UUID and a slot index, so the snapshots kept in SettlementIndexSavedData
 * let clearPowerLights restore the original blocks later. The same ids let persistedLightMissions
 * list missions whose lights are still in the world. Every world-touching method first requires
 * the point to be in this level's dimension and in a loaded chunk, and otherwise does nothing.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

final class NightGeneratorWorldEffects {
    static final String STATIONARY_GENERATOR_ID = "doomsday_decoration:fixedgenerator";

    private static final String LIGHT_LEASE_PREFIX = "night-generator-light:";
    /**
     * Completion fills only this many slots, while RESTORABLE_LIGHT_LEASE_SLOTS (2) sets which
     * indexes lightLeaseId accepts and clearPowerLights scans. That is why clearing also looks at
     * index 1, which completion never uses.
     */
    private static final int LIGHT_COUNT = 1;
    private static final int RESTORABLE_LIGHT_LEASE_SLOTS = 2;
    /**
     * Offsets from the generator position; the single entry puts the light directly above the
     * generator.
     */
    private static final List<BlockPos> LIGHT_OFFSETS = List.of(
            new BlockPos(0, 1, 0));

    private final TemporaryBlockStateService temporaryBlocks;

    NightGeneratorWorldEffects() {
        this(new TemporaryBlockStateService());
    }

    NightGeneratorWorldEffects(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = Objects.requireNonNull(temporaryBlocks, "temporaryBlocks");
    }

    static boolean isStationaryGenerator(BlockState state) { return B7Auftrag.generatorBlock(state); }

    static boolean isStationaryGeneratorId(String id) { return B7Auftrag.generatorKennung(id); }

    /**
     * The first attempt gets a higher piston pitch (0.72) than later attempts (0.62).
     */
    void attemptStarted(ServerLevel level, WorldPoint generator, int attempt) {
        BlockPos pos = loadedTarget(level, generator);
        if (pos == null) return;
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.8F,
                attempt == 1 ? 0.72F : 0.62F);
        level.playSound(null, pos, SoundEvents.MINECART_RIDING, SoundSource.BLOCKS, 0.7F, 0.58F);
        emitSmoke(level, pos, 5);
    }

    void animate(ServerLevel level, WorldPoint generator, boolean smoke, boolean motor) {
        // Returning before loadedTarget skips the dimension and chunk lookup when there is nothing
        // to emit.
        if (!smoke && !motor) return;
        BlockPos pos = loadedTarget(level, generator);
        if (pos == null) return;
        if (smoke) emitSmoke(level, pos, 2);
        if (motor) level.playSound(null, pos, SoundEvents.MINECART_RIDING, SoundSource.BLOCKS,
                0.65F, 0.58F);
    }

    void retryRequired(ServerLevel level, WorldPoint generator) {
        BlockPos pos = loadedTarget(level, generator);
        if (pos == null) return;
        level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.85F, 0.64F);
        emitSmoke(level, pos, 7);
    }

    /**
     * Returns true only if the generator block is still present and every light slot ends up
     * placed or repaired. A slot's stored snapshot counts as its existing light only if it is in
     * this dimension and at one of the current candidate positions, so a snapshot elsewhere is
     * ignored and a fresh candidate is sought. A fresh candidate must be in a loaded chunk and be
     * air. An existing one is repaired whenever its chunk is loaded, even if the block there is no
     * longer air.
     */
    boolean completed(ServerLevel level, WorldPoint generator, UUID missionUuid) {
        BlockPos source = loadedTarget(level, generator);
        if (source == null || !isStationaryGenerator(level.getBlockState(source))) return false;
        BlockState light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 15);
        var savedData = SettlementIndexSavedData.get(level.getServer());
        List<BlockPos> candidates = LIGHT_OFFSETS.stream()
                .map(source::offset)
                .toList();
        int lightCount = ensureLightLeases(
                LIGHT_COUNT,
                candidates,
                index -> savedData.blockSnapshot(lightLeaseId(missionUuid, index))
                        .filter(snapshot -> snapshot.position().dimension()
                                .equals(level.dimension().identifier().toString()))
                        .map(snapshot -> snapshot.position().blockPos())
                        .filter(candidates::contains),
                candidate -> chunkLoaded(level, candidate) && level.getBlockState(candidate).isAir(),
                (candidate, index) -> chunkLoaded(level, candidate)
                        && temporaryBlocks.placeOrRepair(
                                level,
                                candidate,
                                light,
                                lightLeaseId(missionUuid, index)));
        return completeLightSet(lightCount);
    }

    void completionAcknowledged(ServerLevel level, WorldPoint generator) {
        BlockPos pos = loadedTarget(level, generator);
        if (pos == null || !isStationaryGenerator(level.getBlockState(pos))) return;
        level.playSound(null, pos, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    /**
     * A partly lit set counts as incomplete; for example, 0 of 1 returns false.
     */
    static boolean completeLightSet(int lightCount) {
        return lightCount == LIGHT_COUNT;
    }

    /**
     * Works in two passes. The first collects each slot's existing target and reserves all of
     * them, so an empty slot can never claim a position another slot already owns. The second
     * repairs each existing target in place, with no fallback to another candidate if the repair
     * fails. Each empty slot takes the first candidate that is unreserved, allowed and accepted by
     * placeOrRepair. Returns the number of slots that succeeded. Example: one slot, candidates
     * [A], nothing stored, A is air and placement works, so the result is 1. If A is stored but
     * the repair fails, the result is 0.
     */
    static <P> int ensureLightLeases(
            int slotCount,
            List<P> candidates,
            IntFunction<Optional<P>> existingTarget,
            Predicate<P> candidateAllowed,
            IndexedPredicate<P> placeOrRepair) {
        // With slotCount 0, both loops are skipped, no callback runs and the result is 0.
        if (slotCount < 0) throw new IllegalArgumentException("lightCount must be non-negative");
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(existingTarget, "existingTarget");
        Objects.requireNonNull(candidateAllowed, "candidateAllowed");
        Objects.requireNonNull(placeOrRepair, "placeOrRepair");
        List<Optional<P>> existing = new ArrayList<>(slotCount);
        Set<P> reserved = new HashSet<>();
        for (int index = 0; index < slotCount; index++) {
            // Each callback must return an Optional; a null result throws here before any block is
            // touched.
            Optional<P> previous = Objects.requireNonNull(
                    existingTarget.apply(index), "existingTarget result");
            existing.add(previous);
            previous.ifPresent(reserved::add);
        }
        int successes = 0;
        for (int index = 0; index < slotCount; index++) {
            Optional<P> previous = existing.get(index);
            if (previous.isPresent()) {
                if (placeOrRepair.test(previous.orElseThrow(), index)) successes++;
                continue;
            }
            for (P candidate : candidates) {
                // The reserved and allowed checks come first so that placeOrRepair, which changes
                // the world, runs only on positions that may actually be used.
                if (reserved.contains(candidate)
                        || !candidateAllowed.test(candidate)
                        || !placeOrRepair.test(candidate, index)) {
                    continue;
                }
                // Reserving the chosen candidate keeps later slots in this call from placing onto
                // the same position.
                reserved.add(candidate);
                successes++;
                break;
            }
        }
        return successes;
    }

    /**
     * Restores every persisted light slot belonging to one mission. Returns false if any
     * stored slot could not be restored.
     */
    boolean clearPowerLights(MinecraftServer server, UUID missionUuid) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(missionUuid, "missionUuid");
        var savedData = SettlementIndexSavedData.get(server);
        boolean complete = true;
        // An index with no stored snapshot is skipped. A snapshot whose dimension has no loaded
        // level, or whose restore fails, makes the result false, but the remaining slots are still
        // tried.
        for (int index = 0; index < RESTORABLE_LIGHT_LEASE_SLOTS; index++) {
            String leaseId = lightLeaseId(missionUuid, index);
            StoredBlockSnapshot stored = savedData.blockSnapshot(leaseId).orElse(null);
            if (stored == null) continue;
            ServerLevel level = serverLevel(server, stored.position().dimension());
            if (level == null || !temporaryBlocks.restore(level, leaseId)) complete = false;
        }
        return complete;
    }

    /**
     * Multiple slots of one mission collapse to one UUID via distinct, and unparsable ids are
     * dropped. The sort gives a stable order across calls.
     */
    List<UUID> persistedLightMissions(MinecraftServer server) {
        return SettlementIndexSavedData.get(server).blockSnapshotLeaseIds(LIGHT_LEASE_PREFIX)
                .stream()
                .map(NightGeneratorWorldEffects::lightMissionUuid)
                .flatMap(Optional::stream)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Example: slot 0 of mission u gives "night-generator-light:u:0". An index of 2 or below 0
     * throws.
     */
    static String lightLeaseId(UUID missionUuid, int index) {
        if (index < 0 || index >= RESTORABLE_LIGHT_LEASE_SLOTS) {
            throw new IllegalArgumentException("night-generator light index outside supported range");
        }
        return LIGHT_LEASE_PREFIX + missionUuid + ":" + index;
    }

    /**
     * This is the strict inverse of lightLeaseId. It splits at the last colon and requires a
     * non-empty UUID part and index part. It then rebuilds the id and demands an exact match, so
     * text that parses but was not produced by lightLeaseId is rejected; for example, index "+1"
     * parses to 1 but rebuilds as "1". A bad UUID, a non-number or an out-of-range index all raise
     * IllegalArgumentException (NumberFormatException is a subclass), and that yields empty.
     */
    static Optional<UUID> lightMissionUuid(String leaseId) {
        if (leaseId == null || !leaseId.startsWith(LIGHT_LEASE_PREFIX)) return Optional.empty();
        int separator = leaseId.lastIndexOf(':');
        if (separator <= LIGHT_LEASE_PREFIX.length() || separator == leaseId.length() - 1) {
            return Optional.empty();
        }
        try {
            UUID missionUuid = UUID.fromString(leaseId.substring(LIGHT_LEASE_PREFIX.length(), separator));
            int index = Integer.parseInt(leaseId.substring(separator + 1));
            return leaseId.equals(lightLeaseId(missionUuid, index))
                    ? Optional.of(missionUuid) : Optional.empty();
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static void emitSmoke(ServerLevel level, BlockPos pos, int amount) {
        // Smoke is centred on the block, 1.15 above its base, spread 0.22 horizontally and 0.12
        // vertically.
        level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 1.15,
                pos.getZ() + 0.5, amount, 0.22, 0.12, 0.22, 0.015);
    }

    /**
     * Returns null for a null point, a point in another dimension, or a point whose chunk is not
     * loaded; callers treat null as "skip".
     */
    private static BlockPos loadedTarget(ServerLevel level, WorldPoint location) {
        if (location == null || !location.dimension().equals(level.dimension().identifier().toString())) {
            return null;
        }
        BlockPos pos = location.blockPos();
        return chunkLoaded(level, pos) ? pos : null;
    }

    private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
        // getChunkNow only reports a chunk that is already loaded and never loads one. Shifting by
        // 4 turns block coordinates into 16-block chunk coordinates.
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    /**
     * Linear scan over all levels; returns null when no level has that dimension id.
     */
    private static ServerLevel serverLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        return null;
    }

    @FunctionalInterface
    interface IndexedPredicate<P> {
        boolean test(P value, int index);
    }
}

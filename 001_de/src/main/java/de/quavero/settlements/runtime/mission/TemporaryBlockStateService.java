/*
 * Swaps a block for a temporary state under a lease id, and later writes the original back.
 * Placement serializes the original block state to JSON and any block entity to SNBT, stores that
 * snapshot in the settlement index, then sets the temporary block. restore parses the snapshot,
 * rewrites the block and entity, and deletes the snapshot only after success. Both paths demand
 * the server thread and return false when hasChunkAt reports the position absent.
 */
package de.quavero.settlements.runtime.mission;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TemporaryBlockStateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemporaryBlockStateService.class);

    /**
     * Records the original block and replaces it with the temporary state.
     * Reapplying an existing lease never overwrites the stored original.
     */
    public boolean place(ServerLevel level, BlockPos position, BlockState temporaryState,
                         String leaseId) {
        return placeInternal(level, position, temporaryState, leaseId, false);
    }

    boolean placeOrRepair(ServerLevel level, BlockPos position, BlockState temporaryState,
                          String leaseId) {
        return placeInternal(level, position, temporaryState, leaseId, true);
    }

    private boolean placeInternal(ServerLevel level, BlockPos position,
                                  BlockState temporaryState, String leaseId,
                                  boolean repairExisting) {
        requireServerThread(level);
        if (!level.hasChunkAt(position)) return false;
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // An existing snapshot is never replaced, so the first recorded original survives repeated
        // placements.
        Optional<StoredBlockSnapshot> existing = index.blockSnapshot(leaseId);
        if (existing.isPresent()) {
            ExistingLeaseAction action = existingLeaseAction(existing.get(),
                WorldPoint.of(level, position),
                level.getBlockState(position).equals(temporaryState));
            return switch (action) {
                case ALREADY_APPLIED -> true;
                // With REPAIR, place reports success without touching the block, while
                // placeOrRepair rewrites the temporary state and returns setBlock's result.
                case REPAIR -> !repairExisting || level.setBlock(position, temporaryState, Block.UPDATE_ALL);
                // REJECT means the lease is already bound to a different position.
                case REJECT, ABSENT -> false;
            };
        }

        BlockState original = level.getBlockState(position);
        String stateJson = BlockState.CODEC.encodeStart(JsonOps.INSTANCE, original)
                .getOrThrow().toString();
        BlockEntity originalEntity = level.getBlockEntity(position);
        String blockEntitySnbt = originalEntity == null ? ""
                : NbtUtils.structureToSnbt(originalEntity.saveWithFullMetadata(level.registryAccess()));

        StoredBlockSnapshot snapshot = new StoredBlockSnapshot(leaseId,
                WorldPoint.of(level, position), stateJson, blockEntitySnbt);
        // If the snapshot cannot be stored, the world block is left unchanged.
        if (!index.storeBlockSnapshot(snapshot)) return false;
        if (level.setBlock(position, temporaryState, Block.UPDATE_ALL)) return true;
        // Roll back the snapshot this call stored.
        index.removeBlockSnapshot(leaseId);
        return false;
    }

    enum ExistingLeaseAction { ABSENT, REJECT, ALREADY_APPLIED, REPAIR }

    /**
     * Decides purely from the data; a snapshot at the same point whose block is not yet the
     * temporary state gives REPAIR.
     */
    static ExistingLeaseAction existingLeaseAction(StoredBlockSnapshot snapshot, WorldPoint requested,
                                                   boolean temporaryStatePresent) {
        if (snapshot == null) return ExistingLeaseAction.ABSENT;
        if (!snapshot.position().equals(requested)) return ExistingLeaseAction.REJECT;
        return temporaryStatePresent ? ExistingLeaseAction.ALREADY_APPLIED : ExistingLeaseAction.REPAIR;
    }

    public boolean restore(ServerLevel level, String leaseId) {
        requireServerThread(level);
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        StoredBlockSnapshot snapshot = index.blockSnapshot(leaseId).orElse(null);
        // A missing snapshot counts as already restored, so repeated restore calls return true.
        if (snapshot == null) return true;
        // A snapshot from another dimension is kept and reported as a failure.
        if (!snapshot.position().dimension().equals(level.dimension().identifier().toString())) {
            return false;
        }
        BlockPos position = snapshot.position().blockPos();
        if (!level.hasChunkAt(position)) return false;
        try {
            BlockState original = BlockState.CODEC.parse(JsonOps.INSTANCE,
                    JsonParser.parseString(snapshot.blockStateJson())).getOrThrow();
            // setBlock can return false when the block already equals the original, so failure is
            // reported only if the state still differs.
            if (!level.setBlock(position, original, Block.UPDATE_ALL)
                    && !level.getBlockState(position).equals(original)) return false;
            if (!snapshot.blockEntitySnbt().isBlank()) {
                BlockEntity restored = BlockEntity.loadStatic(position, original,
                    NbtUtils.snbtToStructure(snapshot.blockEntitySnbt()), level.registryAccess());
                // A null result leaves the snapshot in place even though the block state was
                // already reverted.
                if (restored == null) return false;
                level.setBlockEntity(restored);
            }
            // The snapshot is removed only after the block and entity are written, so any failed
            // restore can be retried.
            index.removeBlockSnapshot(leaseId);
            return true;
        } catch (RuntimeException | CommandSyntaxException exception) {
            LOGGER.error("Failed to restore temporary DTC block lease {} at {}", leaseId, position,
                exception);
            return false;
        }
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("temporary mission blocks must be changed on the server thread");
        }
    }
}

package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Temporary blocks at wilderness sites. A lease is restored only while its temporary block still
 * stands; when a player already removed or replaced it, the lease is dropped and the world is left
 * as the player made it.
 */
final class WildernessTemporaryBlocks {
    private static final TemporaryBlockStateService BLOCKS = new TemporaryBlockStateService();

    private WildernessTemporaryBlocks() {
    }

    /** False only while the lease's chunk is unloaded or the restore fails; the lease is kept then. */
    static boolean restore(ServerLevel level, String leaseId, Block temporary) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        StoredBlockSnapshot snapshot = index.blockSnapshot(leaseId).orElse(null);
        if (snapshot == null) return true;
        WorldPoint point = snapshot.position();
        if (!point.dimension().equals(level.dimension().identifier().toString())) return false;
        BlockPos position = point.blockPos();
        if (!level.hasChunkAt(position)) return false;
        if (level.getBlockState(position).is(temporary)) return BLOCKS.restore(level, leaseId);
        index.removeBlockSnapshot(leaseId);
        return true;
    }
}

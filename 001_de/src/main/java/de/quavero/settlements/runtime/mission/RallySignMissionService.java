/*
 * Places a rally sign at the anchor the settlement API holds for a property, turned to the
 * anchor's facing. The sign is a temporary block leased to "rally:" plus the mission UUID, and
 * hide restores the previous block through that same lease.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Mission-scoped placement adapter for the API-selected rally-sign anchor. */
public final class RallySignMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public RallySignMissionService() { this(new TemporaryBlockStateService()); }

    public RallySignMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    /**
     * Returns false without placing when there is no anchor, the anchor is in another dimension,
     * its chunk is not loaded, or the position holds a non-replaceable block of a different type.
     * A block of the sign's own type is accepted, so showing again over an existing sign is
     * allowed.
     */
    public boolean show(
            ServerLevel level, UUID poiUuid, UUID missionUuid, BlockState rallySignState) {
        WorldRallyAnchor anchor = DtcSettlementsApi.get(level.getServer()).getRallyAnchor(poiUuid).orElse(null);
        if (anchor == null
                || !anchor.position().dimension().equals(level.dimension().identifier().toString())) {
            return false;
        }
        BlockPos position = anchor.position().blockPos();
        if (!level.hasChunkAt(position)) return false;
        BlockState orientedRallySign = orient(rallySignState, anchor.signFacing());
        BlockState current = level.getBlockState(position);
        if (!current.canBeReplaced() && !current.is(orientedRallySign.getBlock())) return false;
        return temporaryBlocks.place(level, position, orientedRallySign, leaseId(missionUuid));
    }

    public boolean hide(ServerLevel level, UUID missionUuid) {
        return temporaryBlocks.restore(level, leaseId(missionUuid));
    }

    public static String leaseId(UUID missionUuid) { return "rally:" + missionUuid; }

    /**
     * Leaves the state unchanged when it has no horizontal facing, the name is not a direction, or
     * the direction is up or down. For example, "north" matches case-insensitively and yields
     * NORTH.
     */
    static BlockState orient(BlockState state, String facingName) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state;
        try {
            Direction facing = Direction.valueOf(facingName.toUpperCase(Locale.ROOT));
            return facing.getAxis().isHorizontal()
                    ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                    : state;
        } catch (IllegalArgumentException ignored) {
            return state;
        }
    }
}

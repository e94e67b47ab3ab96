/*
 * Collects the positions of gravel footpath writes from authorized chunk work. The port binding
 * with a rooty footpath uses this set to accept rooted dirt as the expected state there.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Gravel footpaths laid through rooted ground: at these positions the soil may have turned to
 * rooted dirt since it was read, which the write port accepts in place of the expected state.
 */
final class NativeRootyGravelFootpathWrite {
    static final String GRAVEL = "minecraft:gravel";

    private NativeRootyGravelFootpathWrite() {
    }

    /**
     * A write qualifies only if its role is FOOTPATH and its resolved material is exactly the
     * gravel id. Duplicate positions collapse, and the result is immutable.
     */
    static Set<BlockPos> boundPositions(AuthorizedChunkWork authorizedWork) {
        Set<BlockPos> positions = new HashSet<>();
        for (ResolvedBlockWrite resolved : authorizedWork.writes()) {
            PreparedBlockWrite write = resolved.write();
            if (write.materialRole() == PreparedBlockWrite.MaterialRole.FOOTPATH && GRAVEL.equals(resolved.material())) {
                positions.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        return Set.copyOf(positions);
    }
}

// Stand-in for the game's interface (see README: stubs/): read access to block states, fluids and block entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** Steps along the ray block by block and stops at the first block whose outline is not empty. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Samples four points per block of ray length and counts a hit when a block's outline is
        // non-empty at all, not when the ray meets it; the game walks every crossed block, clips
        // against the exact shape and reports the face actually crossed.
        int steps = Math.max(1, (int) Math.ceil(length * 4));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point);
            BlockState state = getBlockState(pos);
            boolean blockHit = !context.getBlockShape(state, this, pos).isEmpty();
            boolean fluidHit = context.getFluid().canPick(getFluidState(pos));
            if (blockHit || fluidHit) {
                Vec3 back = from.subtract(point);
                return new BlockHitResult(point, net.minecraft.core.Direction.getNearest(back.x, back.y, back.z), pos, false);
            }
        }
        Vec3 back = from.subtract(to);
        return new BlockHitResult(to, net.minecraft.core.Direction.getNearest(back.x, back.y, back.z),
                BlockPos.containing(to), false) {
            @Override
            public Type getType() {
                return Type.MISS;
            }
        };
    }
}

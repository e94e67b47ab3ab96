// Stand-in for the game's interface (see README: stubs/): decides air, fluid or solid for a density value.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** Null means "use the default block" (solid), as in the game. */
    BlockState computeSubstance(int x, int y, int z, double density);

    /** Solid where density is positive, else the picker's fluid below its level, else air. */
    static Aquifer createDisabled(FluidPicker picker) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(int x, int y, int z, double density) {
                return density > 0.0 ? null : picker.computeFluid(x, y, z).at(y);
            }
        };
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }
}

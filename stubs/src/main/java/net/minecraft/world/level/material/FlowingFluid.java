// Stand-in for the game's class (see README: stubs/): a fluid with a source form and a flowing form
// (levels 1..8, optionally falling). Spreading is not modelled.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Concrete and wired with suppliers, where the game has abstract per-fluid subclasses; the game's
 * water and lava differences in tick delay, slope distance and drop-off do not exist here.
 */
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;
    private final Supplier<Block> block;

    FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid,
            Supplier<Block> block) {
        super();
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.block = block;
        FluidState initial = stateDefinition.any().setValue(FALLING, false);
        registerDefaultState(initial.hasProperty(LEVEL) ? initial.setValue(LEVEL, 8) : initial);
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
        if (!isSourceType()) builder.add(LEVEL);
    }

    /** Called during construction, before the fields are set: the flowing form has the LEVEL property. */
    private boolean isSourceType() {
        return this.getClass() == Source.class;
    }

    public FlowingFluid getSource() {
        return sourceFluid.get();
    }

    public FlowingFluid getFlowing() {
        return flowingFluid.get();
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = source ? 0 : 8 - Math.min(state.getValue(LEVEL), 7) + (state.getValue(FALLING) ? 8 : 0);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(level, 15));
    }

    static final class Source extends FlowingFluid {
        Source(Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid, Supplier<Block> block) {
            super(true, sourceFluid, flowingFluid, block);
        }
    }
}

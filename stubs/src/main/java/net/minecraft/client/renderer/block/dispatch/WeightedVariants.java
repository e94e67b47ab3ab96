// Stand-in for the game's class (see README: stubs/): a block model that picks one of its variants by weight, with
// one draw from the random source.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class WeightedVariants implements BlockStateModel {
    private final List<Entry> entries;
    private final int totalWeight;

    public WeightedVariants(List<Entry> entries) {
        if (entries.isEmpty()) throw new IllegalArgumentException("No variants");
        this.entries = List.copyOf(entries);
        this.totalWeight = this.entries.stream().mapToInt(Entry::weight).sum();
    }

    private BlockStateModel select(RandomSource random) {
        int roll = random.nextInt(totalWeight);
        for (Entry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry.model();
        }
        return entries.getLast().model();
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        select(random).collectParts(random, output);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> output) {
        select(random).collectParts(level, pos, state, random, output);
    }

    @Override
    public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return select(random).createGeometryKey(level, pos, state, random);
    }

    public record Entry(BlockStateModel model, int weight) {
    }
}

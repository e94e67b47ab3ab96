package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2K;
import de.calsator.neofab.neoforge.client.model.DelegateBlockStateModel;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Wraps one block state model so that Wang-textured faces select their tile per block position.
 *
 * <p>With a non-null position, collected parts that carry Wang quads are replaced by
 * position-bound parts, and the geometry key is salted with the position. With a null position
 * both return the wrapped model's own results.</p>
 */
final class DtcWangBlockStateModel extends DelegateBlockStateModel {
    private final Map<BlockStateModelPart, DtcWangWalls.WangPart> table;

    DtcWangBlockStateModel(BlockStateModel delegate, Map<BlockStateModelPart, DtcWangWalls.WangPart> table) {
        super(delegate);
        this.table = table;
    }

    public void collectParts(BlockAndTintGetter level, @Nullable BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> output) {
        // Only parts this call appends are rewritten. Entries already in the shared output list
        // belong to the caller and stay as they are.
        int base = output.size();
        Bruecke.collectParts(this.delegate, level, pos, state, random, output);
        if (pos == null) {
            return;
        }
        for (int index = base; index < output.size(); index++) {
            // The table is keyed by the identity of the delegate's own parts, so a part the
            // delegate builds fresh on each call never matches and passes through unchanged.
            DtcWangWalls.@Nullable WangPart wang = this.table.get(output.get(index));
            if (wang != null) {
                output.set(index, wang.select(pos));
            }
        }
    }

    /** @return the wrapped geometry key, salted with the position when both are present */
    public @Nullable Object createGeometryKey(BlockAndTintGetter level, @Nullable BlockPos pos, BlockState state, RandomSource random) {
        Object key = Bruecke2K.geometryKey(this.delegate, level, pos, state, random);
        // Salting with the position keeps geometry from being shared between blocks, since their
        // selected tiles differ even when the wrapped key is equal.
        return key == null || pos == null ? key : new GeometryKey(key, pos.asLong());
    }

    private record GeometryKey(Object delegateKey, long position) {
    }
}

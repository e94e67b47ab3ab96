// Stand-in for the mod loader (see README: stubs/): client bridges for what the loader adds to
// block models (geometry keys) and quad baking (face data).
package de.calsator.neofab;

import com.mojang.math.Quadrant;

import de.calsator.neofab.neoforge.client.model.ExtraFaceData;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

public final class Bruecke2K {
    private Bruecke2K() {
    }

    /** What the model's geometry at this position depends on (null: nothing to share it by). */
    public static Object geometryKey(BlockStateModel model, BlockAndTintGetter level, BlockPos pos, BlockState state,
                                     RandomSource random) {
        return model.createGeometryKey(level, pos, state, random);
    }

    /**
     * Bakes one face as the game's face baker does. The game's baker takes no element rotation, so
     * only unrotated elements ({@code rotation} null) are baked; the extra face data only carries
     * what the material already says.
     */
    public static BakedQuad quadBacken(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, FaceBakery.UVs uvs,
                                       Quadrant uvRotation, BakedQuad.MaterialInfo material, Direction face, ModelState state,
                                       Object rotation, ExtraFaceData extra) {
        if (rotation != null) throw new IllegalArgumentException("rotated elements are not baked here");
        return FaceBakery.bakeQuad(interner, from, to, uvs, uvRotation, material, face, state);
    }
}

// Stand-in for the game's class (see README: stubs/): one part of a block model: its quads per cull face, ambient
// occlusion, particle material and material flags.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;
import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction direction);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();

    default TriState ambientOcclusion() {
        return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }
}

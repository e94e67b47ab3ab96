// Stand-in for the game's class (see README: stubs/): bakes model files into parts; Interner shares equal vectors
// and materials between baked quads.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import org.joml.Vector3fc;

public interface ModelBaker {
    /** The model file's quads, ambient occlusion and particle, baked with the atlas sprites. */
    SimpleModelWrapper bake(Identifier model);

    interface Interner {
        Vector3fc vector(Vector3fc value);

        BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo value);
    }
}

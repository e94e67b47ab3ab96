// Stand-in for the game's class (see README: stubs/): bakes model files into parts; Interner shares equal vectors
// and materials between baked quads.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Vector3fc;

public interface ModelBaker {
    interface Interner {
        Vector3fc vector(Vector3fc value);

        BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo value);
    }
}

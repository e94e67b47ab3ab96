// Stand-in for the mod loader (see README: stubs/): a standalone model made from one model file (nothing is baked here).
package de.calsator.neofab.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.resources.Identifier;

public final class SimpleUnbakedStandaloneModel<T> implements UnbakedStandaloneModel<T> {
    private SimpleUnbakedStandaloneModel() {
    }

    /** The model file baked into one block-model part. */
    public static SimpleUnbakedStandaloneModel<BlockStateModelPart> simpleModelWrapper(Identifier model) {
        // Ignores the identifier, unlike NeoForge, which loads that model file.
        return new SimpleUnbakedStandaloneModel<>();
    }
}

// Stand-in for the mod loader (see README: stubs/): a standalone model made from one model file.
package de.calsator.neofab.neoforge.client.model.standalone;

import java.util.function.BiFunction;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.resources.Identifier;

public final class SimpleUnbakedStandaloneModel<T> implements UnbakedStandaloneModel<T> {
    private SimpleUnbakedStandaloneModel(Identifier model, BiFunction<Identifier, ModelBaker, T> baking) {
    }

    /** The model file baked into one block-model part. */
    public static SimpleUnbakedStandaloneModel<BlockStateModelPart> simpleModelWrapper(Identifier model) {
        return new SimpleUnbakedStandaloneModel<>(model, (id, baker) -> SimpleModelWrapper.bake(baker, id));
    }
}

// Stand-in for the mod loader (see README: stubs/): a standalone model before baking.
package de.calsator.neofab.neoforge.client.model.standalone;

import net.minecraft.client.resources.model.ModelBaker;

public interface UnbakedStandaloneModel<T> {
    T bake(ModelBaker baker);
}

// Stand-in for the mod loader (see README: stubs/): a standalone model before baking.
package de.calsator.neofab.neoforge.client.model.standalone;

public interface UnbakedStandaloneModel<T> {
}

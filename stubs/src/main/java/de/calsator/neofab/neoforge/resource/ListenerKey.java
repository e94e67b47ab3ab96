// Stand-in for the mod loader (see README: stubs/): names a retained reload listener and its type.
package de.calsator.neofab.neoforge.resource;

import net.minecraft.resources.Identifier;

public record ListenerKey<T>(Identifier id) {
    public static <T> ListenerKey<T> create(Identifier id) {
        return new ListenerKey<>(id);
    }
}

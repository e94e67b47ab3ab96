/*
 * Gives read access to a JarContentsPackResources' underlying JarContents and its prefix string
 * through Mixin-generated getters.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.calsator.neofab.fml.jarcontents.JarContents;
import de.calsator.neofab.neoforge.resource.JarContentsPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JarContentsPackResources.class)
public interface V9JarContentsPackResourcesAccessor {
    @Accessor("contents")
    JarContents dtcSettlements$v9Contents();

    @Accessor("prefix")
    String dtcSettlements$v9Prefix();
}

// Stand-in for the mod loader (see README: stubs/): a resource pack read from a mod file's contents (only its fields are reached, by an accessor).
package de.calsator.neofab.neoforge.resource;

import de.calsator.neofab.fml.jarcontents.JarContents;

import net.minecraft.server.packs.PackResources;

public abstract class JarContentsPackResources implements PackResources {
    private final JarContents contents;
    private final String prefix;

    protected JarContentsPackResources(JarContents contents, String prefix) {
        this.contents = contents;
        this.prefix = prefix;
    }
}

// Stand-in for the mod loader (see README: stubs/): what the loader knows of one mod.
package de.calsator.neofab.neoforgespi.language;

import java.util.Map;

public interface IModInfo {
    String getModId();

    /** The version; its toString() is the version text. */
    Object getVersion();

    Map<String, Object> getModProperties();

    IModFileInfo getOwningFile();
}

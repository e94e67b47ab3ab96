// Stand-in for the mod loader (see README: stubs/): one mod file and the mods it holds.
package de.calsator.neofab.neoforgespi.language;

import de.calsator.neofab.neoforgespi.locating.IModFile;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();
}

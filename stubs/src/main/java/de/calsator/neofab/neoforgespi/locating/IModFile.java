// Stand-in for the mod loader (see README: stubs/): a mod file on disk (a jar or a class folder).
package de.calsator.neofab.neoforgespi.locating;

import de.calsator.neofab.fml.jarcontents.JarContents;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    JarContents getContents();
}

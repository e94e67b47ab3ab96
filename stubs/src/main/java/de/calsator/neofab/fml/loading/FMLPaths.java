// Stand-in for the mod loader (see README: stubs/): the game's folders, below the game directory
// (system property "neofab.gameDir", default: the working directory).
package de.calsator.neofab.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Unlike FML, the folder is not created here.
        return Path.of(System.getProperty("neofab.gameDir", ".")).toAbsolutePath().normalize().resolve(relative);
    }
}

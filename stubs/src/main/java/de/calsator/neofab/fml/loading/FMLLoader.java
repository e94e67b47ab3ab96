// Stand-in for the mod loader (see README: stubs/): the running loader and its versions.
package de.calsator.neofab.fml.loading;

public final class FMLLoader {
    /** The versions this stand-in claims; its own package carries no manifest. */
    public static final String VERSION = "26.1.2.0-neofab";
    private static final FMLLoader CURRENT = new FMLLoader(new VersionInfo(VERSION, "26.1.2", "26.1.2"));

    private final VersionInfo versionInfo;

    private FMLLoader(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public static FMLLoader getCurrent() {
        return CURRENT;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}

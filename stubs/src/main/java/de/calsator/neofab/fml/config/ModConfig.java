// Stand-in for the mod loader (see README: stubs/): the kinds of config a mod registers.
package de.calsator.neofab.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP, LOCAL;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}

// Stand-in for the mod loader (see README: stubs/): the physical side a game runs as.
package de.calsator.neofab.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}

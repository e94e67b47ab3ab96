// Stand-in for the mod loader (see README: stubs/): the side this game runs as (set by the host).
package de.calsator.neofab.fml.loading;

import de.calsator.neofab.api.distmarker.Dist;

public final class FMLEnvironment {
    private static volatile Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static void setDist(Dist side) {
        dist = side;
    }
}

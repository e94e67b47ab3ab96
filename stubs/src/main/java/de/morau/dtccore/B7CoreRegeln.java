// Stand-in for the core mod b7_core (see README: stubs/): the core's game rules. The stand-in does
// not warp the day cycle, so linear time equals the clock; named values fall back to their
// defaults unless set.
package de.morau.dtccore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class B7CoreRegeln {
    private static final Map<String, Integer> WERTE = new ConcurrentHashMap<>();

    private B7CoreRegeln() {
    }

    /** Linear world time in ticks for a clock reading; a negative reading counts as zero. */
    public static long linear(long clockTime) {
        return Math.max(0L, clockTime);
    }

    /** A configured rule value, or the default when the rule is not set. */
    public static int wert(MinecraftServer server, String name, int standard) {
        return WERTE.getOrDefault(name, standard);
    }
}

// Stand-in for the core mod b7_core (see README: stubs/): the core's game rules. The stand-in does
// not warp the day cycle, so linear time equals the clock; it has no rule config, so every named
// value is its default.
package de.morau.dtccore;

import net.minecraft.server.MinecraftServer;

public final class B7CoreRegeln {
    private B7CoreRegeln() {
    }

    /** Linear world time in ticks for a clock reading; a negative reading counts as zero. */
    public static long linear(long clockTime) {
        return Math.max(0L, clockTime);
    }

    /** A rule value: its default (no rule is configured here). */
    public static int wert(MinecraftServer server, String name, int standard) {
        return standard;
    }
}

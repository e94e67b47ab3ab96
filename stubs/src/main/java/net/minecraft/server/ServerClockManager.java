// Stand-in for the game's class (see README: stubs/): the total ticks of each world clock; every server tick
// moves each clock on by one.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public class ServerClockManager {
    private final Map<WorldClock, Long> totalTicks = new HashMap<>();

    public synchronized long getTotalTicks(Holder<WorldClock> clock) {
        return totalTicks.getOrDefault(clock.value(), 0L);
    }

    public synchronized void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totalTicks.put(clock.value(), ticks);
    }

    synchronized void tick(Iterable<WorldClock> clocks) {
        for (WorldClock clock : clocks) {
            totalTicks.merge(clock, 1L, Long::sum);
        }
    }
}

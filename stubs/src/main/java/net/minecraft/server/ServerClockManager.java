// Stand-in for the game's class (see README: stubs/): the total ticks of each world clock.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public class ServerClockManager {
    private final Map<WorldClock, Long> totalTicks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return totalTicks.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totalTicks.put(clock.value(), ticks);
    }
}

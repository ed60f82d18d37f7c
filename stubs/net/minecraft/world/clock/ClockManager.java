/*
 * Stand-in for Minecraft's server clock manager: each clock's paused flag and total ticks. A clock
 * that isn't paused moves one tick with each server tick.
 */
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class ClockManager {
    private final Map<Holder<WorldClock>, Boolean> paused = new HashMap<>();
    private final Map<Holder<WorldClock>, Long> totalTicks = new HashMap<>();

    public void setPaused(Holder<WorldClock> clock, boolean pause) {
        paused.put(clock, pause);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totalTicks.put(clock, ticks);
    }

    public boolean isPaused(Holder<WorldClock> clock) {
        return paused.getOrDefault(clock, false);
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return totalTicks.getOrDefault(clock, 0L);
    }

    /** Moves every clock that isn't paused on by one tick. */
    public void tick() {
        totalTicks.replaceAll((clock, ticks) -> isPaused(clock) ? ticks : ticks + 1);
    }
}

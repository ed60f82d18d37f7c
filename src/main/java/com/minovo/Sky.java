/*
 * Turns a real local clock time, plus that day's sunrise and sunset, into a world time value.
 * tickOfDay stretches the daylight minutes over a fixed tick span and the night minutes over the
 * rest of the cycle. moonPhase maps an instant to a phase from 0 to 7, and totalTicks joins the
 * two into one absolute tick count.
 */
package com.minovo;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * Pure time/moon math.
 */
public final class Sky {

    private Sky() {}

    /* ------------------------------------------------------------------
     * Sky timeline.
     *
     * The real sunrise/sunset are anchored to SUNRISE_TICK and SUNSET_TICK,
     * the day is interpolated between them and the night runs linearly from
     * sunset to the next sunrise.
     * ---------------------------------------------------------------- */

    static final double SUNRISE_TICK = -500.0; // tick at real sunrise
    static final double SUNSET_TICK = 12500.0; // tick at real sunset
    static final double DAY_TICKS = SUNSET_TICK - SUNRISE_TICK; // 13000
    /**
     * With DAY_TICKS this makes exactly 24000 ticks, so the night ends where the next day begins,
     * at SUNRISE_TICK modulo 24000.
     */
    static final double NIGHT_TICKS = 11000.0;

    /**
     * World tick-of-day (0..23999) at clock minute-of-day {@code minuteOfDay},
     * given a local day with the supplied sunrise/sunset (either may be null, in
     * which case there is no day/night distinction at all).
     */
    public static int tickOfDay(double minuteOfDay, LocalTime sunrise, LocalTime sunset) {
        double sr = sunrise == null ? -1 : sunrise.toSecondOfDay() / 60.0;
        double ss = sunset == null ? -1 : sunset.toSecondOfDay() / 60.0;

        double tick;
        if (sr < 0 || ss <= sr || (ss - sr) > 1400 || (ss - sr) < 40) {
            // Missing, inverted or extreme day length: map the clock linearly onto
            // the full cycle, with noon landing on tick 6000.
            tick = minuteOfDay * 24000.0 / 1440.0 + 18000.0;
        } else if (minuteOfDay >= sr && minuteOfDay < ss) {
            // Take sunrise 360 and sunset 1080: minute 720 gives frac 0.5, so the tick is -500 +
            // 6500 = 6000.
            double frac = (minuteOfDay - sr) / (ss - sr);
            tick = SUNRISE_TICK + frac * DAY_TICKS;
        } else {
            double nightLen = 1440.0 - (ss - sr);
            // Minutes since sunset, wrapped over midnight; quantized to
            // thousandths of a minute before the modulo.
            double since = Math.floorMod((long) Math.floor((minuteOfDay - ss) * 1000.0), 1440_000L) / 1000.0;
            // With the same day, minute 0 lies 360 minutes after sunset in a 720-minute night, so
            // the tick is 12500 + 5500 = 18000.
            tick = SUNSET_TICK + (since / nightLen) * NIGHT_TICKS;
        }
        // floorMod keeps the result in 0..23999 even when tick is negative, as it is just after
        // sunrise, where SUNRISE_TICK is -500.
        return (int) Math.floorMod((long) Math.floor(tick), 24000L);
    }

    /* ------------------------------------------------------------------
     * Moon phase — 29.530588853 day synodic month against a known new moon.
     * ---------------------------------------------------------------- */

    /** Phase names indexed 0..7, matching {@link #moonPhase}. */
    static final String[] MOON_NAMES = {
            "Full moon", "Waning gibbous", "Last quarter", "Waning crescent",
            "New moon", "Waxing crescent", "First quarter", "Waxing gibbous"
    };

    private static final double SYNODIC = 29.530588853;
    /** A new moon at 2000-01-06 18:14 UTC, as epoch seconds. */
    private static final long NEW_MOON_EPOCH = 947_182_440L;

    /** Minecraft moon phase 0..7 (0 = full, 4 = new). */
    public static int moonPhase(ZonedDateTime when) {
        double days = (when.toEpochSecond() - NEW_MOON_EPOCH) / 86400.0;
        // The double modulo also wraps the negative day counts of instants before the reference.
        double age = ((days % SYNODIC) + SYNODIC) % SYNODIC; // 0..SYNODIC since new moon
        double f = age / SYNODIC;                            // 0..1
        // Rounding gives 0..8, and the +4 puts new moon at index 4: age 0 gives 4, half a cycle
        // gives 8 % 8 = 0 (full), and the end of a cycle rounds to 8 and wraps back to 4.
        return (4 + (int) Math.round(f * 8)) % 8;
    }

    /** Total ticks to push into the world for the given instant + day info. */
    public static long totalTicks(ZonedDateTime now, LocalTime sunrise, LocalTime sunset) {
        double minute = now.toLocalTime().toNanoOfDay() / 60_000_000_000.0;
        int tod = tickOfDay(minute, sunrise, sunset);
        // Before sunrise we are still in the night that began at yesterday's
        // sunset, and yesterday's day runs on until the tick wraps to zero just
        // after sunrise, so take the moon phase from yesterday.
        LocalDate day = now.toLocalDate();
        if (sunrise != null && (now.toLocalTime().isBefore(sunrise) || tod >= SUNRISE_TICK + 24000)) {
            day = day.minusDays(1);
        }
        // Sampling at local noon fixes one phase per day. Because the 8000-day base is a multiple
        // of 8, the whole-day count modulo 8 of the result equals phase.
        int phase = moonPhase(day.atTime(12, 0).atZone(now.getZone()));
        // Base of 8000 whole days, plus one day per phase step.
        return 192_000_000L + phase * 24000L + tod;
    }
}

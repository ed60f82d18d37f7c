/*
 * Tests the mapping of a real clock, sunrise and sunset onto world ticks, and the moon phase.
 */
package com.minovo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class SkyTest {
    private static final LocalTime SIX = LocalTime.of(6, 0);
    private static final LocalTime EIGHTEEN = LocalTime.of(18, 0);

    @Test
    void daylightAndNightAreStretchedOverTheirTicks() {
        assertEquals(23_500, Sky.tickOfDay(360, SIX, EIGHTEEN));
        assertEquals(6_000, Sky.tickOfDay(720, SIX, EIGHTEEN));
        assertEquals(12_500, Sky.tickOfDay(1080, SIX, EIGHTEEN));
        // The night wraps over midnight: 0:00 is halfway, 3:00 three quarters of the way.
        assertEquals(18_000, Sky.tickOfDay(0, SIX, EIGHTEEN));
        assertEquals(20_750, Sky.tickOfDay(180, SIX, EIGHTEEN));
    }

    @Test
    void missingOrExtremeSunFallsBackToTheClock() {
        assertEquals(6_000, Sky.tickOfDay(720, null, null));
        assertEquals(6_000, Sky.tickOfDay(720, EIGHTEEN, SIX));
        assertEquals(6_000, Sky.tickOfDay(720, LocalTime.of(0, 1), LocalTime.of(23, 59)));
        assertEquals(6_000, Sky.tickOfDay(720, LocalTime.of(11, 50), LocalTime.of(12, 10)));
    }

    @Test
    void moonPhaseOfKnownNewAndFullMoons() {
        assertEquals(4, Sky.moonPhase(ZonedDateTime.parse("2024-01-11T12:00Z")));
        assertEquals(0, Sky.moonPhase(ZonedDateTime.parse("2024-01-25T18:00Z")));
        // Before the reference new moon of 2000.
        assertEquals(4, Sky.moonPhase(ZonedDateTime.parse("1999-12-07T23:00Z")));
    }

    @Test
    void totalTicksTakesYesterdaysMoonUntilTheTickWraps() {
        LocalTime sunrise = LocalTime.of(8, 0);
        LocalTime sunset = LocalTime.of(16, 0);
        // The phase turns from 4 to 5 between noon on the 12th and noon on the 13th.
        assertEquals(192_000_000L + 4 * 24_000 + 21_437,
                Sky.totalTicks(ZonedDateTime.parse("2024-01-13T05:00Z"), sunrise, sunset));
        // Ten minutes after sunrise the tick has not yet wrapped to zero, so yesterday's day goes on.
        assertEquals(192_000_000L + 4 * 24_000 + 23_770,
                Sky.totalTicks(ZonedDateTime.parse("2024-01-13T08:10Z"), sunrise, sunset));
        assertEquals(192_000_000L + 5 * 24_000 + 7_625,
                Sky.totalTicks(ZonedDateTime.parse("2024-01-13T13:00Z"), sunrise, sunset));
    }
}

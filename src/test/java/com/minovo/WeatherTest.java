/*
 * Tests the weather code rules and the parsing of a forecast body.
 */
package com.minovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class WeatherTest {
    /**
     * Only the code matters to sky, snowy and describe, so the other fields are left zero or null.
     */
    private static Weather code(int code) {
        return new Weather(0, 0, 0, code, null, null, null, 0);
    }

    @Test
    void codesGiveSkySnowAndText() {
        // Code 48 still counts as clear, while 51 already counts as rain.
        assertEquals(Weather.Sky.CLEAR, code(48).sky());
        assertEquals(Weather.Sky.RAIN, code(51).sky());
        assertEquals(Weather.Sky.RAIN, code(73).sky());
        assertEquals(Weather.Sky.THUNDER, code(95).sky());
        assertTrue(code(73).snowy());
        assertTrue(code(86).snowy());
        // Code 80 gives rain but not snow, while 73 and 86 are snowy.
        assertFalse(code(80).snowy());
        assertEquals("Thunderstorm with hail", code(99).describe());
        // A code with no text gives Unknown rather than an error.
        assertEquals("Unknown", code(4).describe());
    }

    @Test
    void parseReadsCurrentAndTheFirstDay() {
        Weather w = Weather.parse(JsonParser.parseString("{\"current\":{\"time\":\"2026-12-23T10:15\","
                + "\"temperature_2m\":7.4,\"apparent_temperature\":4.1,\"weather_code\":3,\"wind_speed_10m\":18.2},"
                + "\"daily\":{\"sunrise\":[\"2026-12-23T08:24\",\"2026-12-24T08:25\"],\"sunset\":[]}}")
                .getAsJsonObject(), 42);
        // Only the first sunrise is read, and the empty sunset array yields null. The second
        // argument to parse becomes the fetch time, here 42.
        assertEquals(new Weather(7.4, 4.1, 18.2, 3, LocalTime.of(8, 24), null, LocalDate.of(2026, 12, 23), 42), w);
        // With the current and daily fields empty, parse throws rather than returning a partly
        // built weather.
        assertThrows(RuntimeException.class, () -> Weather.parse(
                JsonParser.parseString("{\"current\":{},\"daily\":{}}").getAsJsonObject(), 0));
    }
}

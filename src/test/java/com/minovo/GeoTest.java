/*
 * Tests the place lookup and the weather fetch against the Open-Meteo stand-in.
 */
package com.minovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OpenMeteoStandIn;

class GeoTest {
    private static OpenMeteoStandIn standIn;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // The base URL is built from the port the server reports rather than the 0 passed in.
        standIn = new OpenMeteoStandIn(0, Path.of("stubs/places.tsv"));
        base = "http://127.0.0.1:" + standIn.port();
        // Geo is expected to read these properties on each call, since
        // serviceErrorReachesTheCaller changes the search URL after this setup and expects the
        // next lookup to use it.
        System.setProperty("minovo.searchUrl", base + "/v1/search");
        System.setProperty("minovo.forecastUrl", base + "/v1/forecast");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void findFiltersOnTheQualifier() throws Exception {
        // find returns a future, and get() blocks until the lookup completes. The UK qualifier
        // must pick the English Manchester, with its coordinates and zone, over the one in New
        // Hampshire.
        Geo.City uk = Geo.find("Manchester, UK").get();
        assertEquals(new Geo.City("Manchester", "England", "United Kingdom", 53.48095, -2.23743, "Europe/London"), uk);
        assertEquals("New Hampshire", Geo.find("Manchester, USA").get().region());
        // Only the last comma splits, and a qualifier may name the region.
        assertEquals("Missouri", Geo.find("Springfield, Missouri").get().region());
        // Only the text after the last comma, US, is the qualifier, which leaves the name
        // Springfield, Illinois. No place matches that, so the future completes with null rather
        // than failing.
        assertNull(Geo.find("Springfield, Illinois, US").get());
        // Without a comma the last word is tried as the qualifier.
        assertEquals("New Hampshire", Geo.find("Manchester USA").get().region());
        // An unmatched place also completes with null instead of an exception.
        assertNull(Geo.find("Atlantis").get());
    }

    @Test
    void serviceErrorReachesTheCaller() {
        // The server answers this path with 404, and the finally block restores the search path so
        // the other tests in the class still reach it.
        System.setProperty("minovo.searchUrl", base + "/v1/missing");
        try {
            // The expected message sits two causes deep: the ExecutionException wraps whatever the
            // future failed with, and that in turn wraps the error carrying the status.
            ExecutionException e = assertThrows(ExecutionException.class, () -> Geo.find("Paris").get());
            assertEquals("HTTP 404", e.getCause().getCause().getMessage());
        } finally {
            System.setProperty("minovo.searchUrl", base + "/v1/search");
        }
    }

    @Test
    void weatherReadsTheNearestPlace() throws Exception {
        // These coordinates are near Manchester's stored 53.48095, -2.23743 but not equal to them,
        // so the test expects the nearest stored place's weather.
        Weather w = Geo.weather(53.48, -2.24).get();
        assertEquals(7.4, w.temp());
        assertEquals(3, w.code());
        assertTrue(w.sunrise().isBefore(w.sunset()));
        // The date is checked against today in the place's zone, not the machine's, so the result
        // must carry the local day.
        assertEquals(LocalDate.now(ZoneId.of("Europe/London")), w.date());
    }
}

/*
 * Tests each job of the mod as the example server loads it from fabric.mod.json and joins it:
 * typed commands through the dispatcher, ticks, joins and leaves, against the Open-Meteo stand-in
 * started here, with the config folder in a temporary folder.
 */
package com.minovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ExampleServer;
import standin.OpenMeteoStandIn;

/**
 * Each test builds its own ExampleServer through start, so the mod is loaded afresh. The statics
 * in MinoVo and MinoVoConfig outlive that rebuild, which is why reset runs before every test.
 */
class JobsTest {
    /**
     * The places file is copied into a temporary folder because
     * timeAndWeatherAreAppliedAndAChangeAnnounced rewrites it, and the copy leaves the file under
     * stubs as it was.
     */
    @TempDir
    static Path placesDir;
    private static Path places;
    private static OpenMeteoStandIn standIn;
    private static String base;

    /**
     * A new folder is made per test, and reset points fabric.configDir at it, so
     * FabricLoader.getConfigDir creates and returns this folder.
     */
    @TempDir
    Path configDir;
    /**
     * The list is copy-on-write, so a line added while a test streams over it does not raise a
     * ConcurrentModificationException.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    private ExampleServer host;

    @BeforeAll
    static void startStandIn() throws Exception {
        places = Files.copy(Path.of("stubs/places.tsv"), placesDir.resolve("places.tsv"));
        standIn = new OpenMeteoStandIn(0, places);
        base = "http://127.0.0.1:" + standIn.port();
        System.setProperty("minovo.searchUrl", base + "/v1/search");
        System.setProperty("minovo.forecastUrl", base + "/v1/forecast");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
        // Only the config folder property is cleared; the search and forecast URLs stay set.
        System.clearProperty("fabric.configDir");
    }

    /** A fresh config folder and the mod's shared state as after a restart. */
    @BeforeEach
    void reset() throws Exception {
        System.setProperty("fabric.configDir", configDir.toString());
        // The JVM is not restarted between tests, so the config, the weather and the HUD set are
        // replaced or cleared here, undoing whatever an earlier test left behind.
        MinoVoConfig.INSTANCE = new MinoVoConfig();
        MinoVo.weather = null;
        MinoVo.hudOff.clear();
        // fetching and lastAttempt are private, so they are reset through reflection. The names
        // must match the fields in MinoVo, or getDeclaredField throws NoSuchFieldException.
        Field fetching = MinoVo.class.getDeclaredField("fetching");
        fetching.setAccessible(true);
        fetching.set(null, false);
        forgetLastAttempt();
    }

    /** Lets the next tick fetch at once, as a minute after the last attempt. */
    private static void forgetLastAttempt() throws Exception {
        Field lastAttempt = MinoVo.class.getDeclaredField("lastAttempt");
        lastAttempt.setAccessible(true);
        // A last attempt at 0 lies far before any current time, so the wait between attempts has
        // already passed.
        lastAttempt.set(null, 0L);
    }

    private void start(boolean singleplayer, String... operators) throws Exception {
        // The listed names get operator permission. A second call in the same test replaces the
        // host without stopping the old one.
        host = new ExampleServer(singleplayer, Set.of(operators), output::add);
        host.load();
    }

    /** Types a line and ticks until a printed line contains the expected text. */
    private List<String> type(String line, String expected) throws Exception {
        // Clearing first keeps an earlier command's output from satisfying the wait, and makes the
        // returned list hold only this line's output.
        output.clear();
        host.handle(line);
        // The host is ticked while waiting, so replies that the mod sends from a tick after a
        // fetch can appear.
        await(() -> output.stream().anyMatch(printed -> printed.contains(expected)));
        // A snapshot is returned, so output printed later does not change what the caller
        // inspects.
        return List.copyOf(output);
    }

    private void await(BooleanSupplier done) throws Exception {
        // The loop runs at most 1000 rounds of a tick and a 10 ms sleep, about ten seconds plus
        // tick time, before the test fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            host.tick();
            Thread.sleep(10);
        }
        // The condition is checked once more, so one met on the final round is not reported as a
        // failure.
        if (!done.getAsBoolean()) {
            fail("Not seen; printed: " + output);
        }
    }

    private Holder<WorldClock> clock() {
        return host.server().registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
    }

    private void setManchester() throws Exception {
        // Waiting for the success line means the city is set before the next step, and later steps
        // read MinoVo.weather.
        type("/setcity Manchester, UK", "The world now follows Manchester");
    }

    @Test
    void setCityIsBroadcastSavedAndSurvivesARestart() throws Exception {
        start(false);
        List<String> printed = type("/setcity Manchester, UK", "The world now follows");
        // The lookup notice must be the first line, printed before the result arrives.
        assertEquals("[Real City] Looking up Manchester, UK...", printed.get(0));
        assertTrue(printed.get(printed.size() - 1)
                .matches("\\[Real City] The world now follows Manchester: \\d\\d:\\d\\d, 7°C, overcast\\."));
        assertTrue(Files.readString(configDir.resolve("minovo.json")).contains("\"timezone\": \"Europe/London\""));

        // A fresh config and a new host act as a restart, so /city must then read Manchester back
        // from the saved file.
        MinoVoConfig.INSTANCE = new MinoVoConfig();
        start(false);
        type("/city", "Manchester, England, United Kingdom");
    }

    @Test
    void brokenConfigLeavesTheDefaults() throws Exception {
        // The JSON is cut off mid-value, and the test expects the mod to start with its defaults
        // instead of failing.
        Files.writeString(configDir.resolve("minovo.json"), "{\"city\": ");
        start(false);
        type("/city", "No city set yet");
    }

    @Test
    void setCityReportsAPlaceNotFoundAndAServiceError() throws Exception {
        start(false);
        type("/setcity Atlantis", "Couldn't find \"Atlantis\". Try the city and country");
        // The error text carries the status the fetch failed with. The finally block restores the
        // search path for later tests.
        System.setProperty("minovo.searchUrl", base + "/v1/missing");
        try {
            type("/setcity Paris", "Couldn't reach the weather service: HTTP 404. Check your internet");
        } finally {
            System.setProperty("minovo.searchUrl", base + "/v1/search");
        }
        // Neither failure may leave a city in the config.
        assertFalse(MinoVoConfig.INSTANCE.hasCity());
    }

    @Test
    void infoShowsTheCityOrAHint() throws Exception {
        start(false);
        type("/minovo", "No city set yet. Try /setcity Manchester, UK");
        setManchester();
        // With no argument, the line ends on the setcity literal, so its own command runs and
        // prints the info.
        List<String> printed = type("/setcity", "Syncing: time weather");
        // 45°F comes from 7.4 × 9/5 + 32 = 45.32, rounded down; the feels-like 4.1 shows as 4°C.
        assertTrue(printed.contains("  Weather: Overcast, 7°C / 45°F (feels like 4°C), wind 18 km/h"));
        assertTrue(printed.stream().anyMatch(line -> line.matches("  Sun: rises \\d\\d:\\d\\d, sets \\d\\d:\\d\\d")));
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("  Moon: ")));
    }

    @Test
    void hudIsPerPlayerAndNotForTheConsole() throws Exception {
        start(false);
        setManchester();
        // As used here, a line without a slash is a host command such as join or leave, and a line
        // of the form "Name /command" runs the command as that player.
        type("join Alex", "Alex joined");
        type("Alex /city hud false", "[Alex] [Real City] Action bar off.");
        // Bea joins with the action bar on and receives it, while Alex, who switched it off, must
        // receive none.
        type("join Bea", "[Bea action bar] Manchester  ");
        assertFalse(output.stream().anyMatch(line -> line.startsWith("[Alex action bar]")));
        type("Alex /city hud", "[Alex] [Real City] Action bar on.");
        // The console has no player, so the action bar switch is refused for it.
        type("/city hud true", "Only players have an action bar.");
    }

    @Test
    void minovoOffReleasesTheClockAndOnNeedsACity() throws Exception {
        start(false);
        type("/minovo on", "Pick a city first");
        setManchester();
        // A set city leaves the overworld clock paused; off must unpause it and on must pause it
        // again.
        assertTrue(host.server().clockManager().isPaused(clock()));
        type("/minovo off", "Real City is off.");
        assertFalse(host.server().clockManager().isPaused(clock()));
        type("/minovo on", "Real City is on. The world follows Manchester.");
        assertTrue(host.server().clockManager().isPaused(clock()));
    }

    @Test
    void refreshRepliesAfterTheFetch() throws Exception {
        start(false);
        setManchester();
        // Clearing the weather means the assertion below can only pass with weather fetched by
        // this refresh.
        MinoVo.weather = null;
        type("/minovo refresh", "[Real City] Updated.");
        assertEquals(3, MinoVo.weather.code());
    }

    @Test
    void togglesAreSavedAndTimeOffReleasesTheClock() throws Exception {
        start(false);
        setManchester();
        // Turning time sync off must hand the clock back unpaused.
        type("/minovo time false", "Sync time: off");
        assertFalse(host.server().clockManager().isPaused(clock()));
        type("/minovo weather false", "Sync weather: off");
        type("/minovo announce false", "Sync announce: off");
        // Reading the saved file shows that each toggle reached disk, not only memory.
        String saved = Files.readString(configDir.resolve("minovo.json"));
        assertTrue(saved.contains("\"syncTime\": false") && saved.contains("\"syncWeather\": false")
                && saved.contains("\"announce\": false"));
    }

    @Test
    void ticksShowTheActionBarRepinTheClockAndRefetchStaleWeather() throws Exception {
        start(false);
        setManchester();
        List<String> printed = type("join Alex", "[Alex action bar]");
        assertTrue(printed.get(printed.size() - 1)
                .matches("\\[Alex action bar] Manchester  \\d\\d:\\d\\d  7°C  Overcast"));

        ClockManager clocks = host.server().clockManager();
        // At 5 the clock is far behind the synced time. The wait ends once ticks push it past
        // 192,000,000, the base seen in SkyTest's totals.
        clocks.setTotalTicks(clock(), 5);
        await(() -> clocks.getTotalTicks(clock()) > 192_000_000L);

        Weather fetched = MinoVo.weather;
        // The weather is replaced with code 0 and a fetch time of 0 so that it counts as stale.
        // After forgetLastAttempt, a tick must refetch, and code 3 shows that the file's value
        // came back.
        MinoVo.weather = new Weather(20, 20, 0, 0, fetched.sunrise(), fetched.sunset(), fetched.date(), 0);
        forgetLastAttempt();
        await(() -> MinoVo.weather.fetchedAt() > 0);
        assertEquals(3, MinoVo.weather.code());
    }

    @Test
    void timeAndWeatherAreAppliedAndAChangeAnnounced() throws Exception {
        start(false);
        setManchester();
        ClockManager clocks = host.server().clockManager();
        Weather w = MinoVo.weather;
        // Sky computes the expected ticks from the mod's clock and the fetched sun times. The
        // 100-tick margin covers the time passing between the sync and this check.
        long expected = Sky.totalTicks(MinoVo.now(), w.sunrise(), w.sunset());
        assertTrue(clocks.isPaused(clock()));
        assertTrue(Math.abs(clocks.getTotalTicks(clock()) - expected) < 100);
        assertFalse(host.server().isRaining());

        String clear = Files.readString(places);
        // Code 3 becomes 73 in the row holding 7.4 and 4.1, a snowy code, so the refresh sees a
        // change. The finally block restores the file for later tests.
        Files.writeString(places, clear.replace("7.4\t4.1\t3\t", "7.4\t4.1\t73\t"));
        try {
            type("/minovo refresh", "[Real City] It's started snowing in Manchester.");
        } finally {
            Files.writeString(places, clear);
        }
        // Code 73 maps to the rain sky, so the world rains but does not thunder.
        assertTrue(host.server().isRaining());
        assertFalse(host.server().isThundering());
    }

    @Test
    void joiningPlayersAreGreetedAndLeavingForgetsTheirHud() throws Exception {
        start(false);
        setManchester();
        List<String> printed = type("join Alex", "[Alex] [Real City] Live from Manchester: ");
        assertTrue(printed.stream().anyMatch(line ->
                line.matches("\\[Alex] \\[Real City] Live from Manchester: \\d\\d:\\d\\d, 7°C, overcast")));
        type("Alex /city hud false", "Action bar off.");
        type("leave Alex", "Alex left the game");
        // Leaving must drop Alex's entry, so the set is empty again.
        assertTrue(MinoVo.hudOff.isEmpty());
    }

    @Test
    void onlyOperatorsOrSingleplayerMayConfigure() throws Exception {
        start(false, "Op");
        type("join Alex", "Alex joined");
        type("join Op", "Op joined");
        // Alex fails the permission requirement, so the dispatcher reports setcity as unknown,
        // just as it would a missing command.
        type("Alex /setcity Paris", "[Alex] Unknown or incomplete command: setcity Paris");
        type("Alex /minovo off", "[Alex] Unknown or incomplete command");
        // /city is open to every player; only configuring needs an operator.
        type("Alex /city", "[Alex] [Real City] No city set yet");
        type("Op /minovo", "[Op] [Real City] No city set yet");

        // A second host runs in singleplayer with no operators, and there Alex may use the
        // configuring commands.
        start(true);
        type("join Alex", "Alex joined");
        type("Alex /setcity", "[Alex] [Real City] No city set yet");
    }
}

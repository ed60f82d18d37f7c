/*
 * Keeps the overworld's clock and weather tied to a configured real city. onInitialize loads the
 * config and registers the commands, a per-tick handler and join and leave hooks. onTick drives a
 * periodic action-bar clock, re-pins the clock and starts a weather fetch when the cached weather
 * is missing, old or from a previous local day. Fetches run off-thread through Geo.weather and
 * come back onto the server thread, where they replace the shared weather field and re-apply time
 * and weather. The weather cache, the fetching flag and the hudOff set are static and shared with
 * the command class.
 */
package com.minovo;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs the overworld's time and weather with the real time and weather of a configured city.
 */
public class MinoVo implements ModInitializer {
    public static final String MOD_ID = "real_city";
    public static final Logger LOGGER = LoggerFactory.getLogger("MinoVo");

    /** Hours and minutes. */
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    /** How old fetched weather may get before it is refetched. */
    private static final long REFRESH_MS = 10 * 60_000L;
    /** Minimum gap between automatic fetch attempts. */
    private static final long RETRY_MS = 60_000L;
    /** How long a set weather lasts in ticks. */
    private static final int WEATHER_TICKS = 18_000;

    /**
     * Latest fetched weather. It is null before the first successful fetch and after /setcity
     * clears it. It is written inside server.execute callbacks and by /setcity, and it is volatile
     * so every reader sees the newest record.
     */
    public static volatile Weather weather;
    /**
     * True while a fetch is in flight; refresh checks it so that only one request runs at a time.
     */
    private static volatile boolean fetching;
    /**
     * Wall-clock start time of the last fetch, whether it failed or not; with RETRY_MS it spaces
     * automatic attempts at least a minute apart.
     */
    private static long lastAttempt;
    /**
     * Counts server ticks since start-up. At 20 ticks a second, the modulo checks in onTick update
     * the HUD every 2 seconds and re-pin the clock every 5.
     */
    private static int tick;

    /** Players who have turned the action-bar clock off. In memory only; cleared when they disconnect. */
    static final Set<UUID> hudOff = new HashSet<>();

    @Override
    public void onInitialize() {
        // The config is loaded before any handler is registered, because the tick and join
        // handlers read INSTANCE.
        MinoVoConfig.load();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                MinoVoCommand.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(MinoVo::onTick);

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> greet(handler.getPlayer()));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> hudOff.remove(handler.getPlayer().getUUID()));

        LOGGER.info("Real City ready. City: {}", MinoVoConfig.INSTANCE.hasCity()
                ? MinoVoConfig.INSTANCE.fullName()
                : "(none, use /setcity)");
    }

    /**
     * A missing or unparseable timezone falls back to UTC instead of throwing into the tick loop.
     */
    static ZoneId zone() {
        try {
            return ZoneId.of(MinoVoConfig.INSTANCE.timezone);
        } catch (Exception e) {
            return ZoneId.of("UTC");
        }
    }

    /** Current time in the configured city. */
    public static ZonedDateTime now() {
        return Instant.now().atZone(zone());
    }

    private static void onTick(MinecraftServer server) {
        tick++;
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        if (!cfg.hasCity()) {
            return;
        }

        // The action-bar clock runs even with sync switched off.
        if (tick % 40 == 0 && cfg.hud) {
            hud(server);
        }

        if (!cfg.enabled) {
            return;
        }

        Weather w = weather;
        // Re-pin the time every 100 ticks.
        if (w != null && tick % 100 == 0) {
            applyTime(server, w);
        }

        long ms = System.currentTimeMillis();
        // Weather counts as stale when none is loaded, when it is over 10 minutes old, or when its
        // date differs from today's date in the city. Crossing local midnight therefore forces a
        // fetch for the new day's sunrise and sunset.
        boolean stale = w == null
                || ms - w.fetchedAt() > REFRESH_MS
                || !w.date().equals(now().toLocalDate());
        // Staleness alone is not enough: no fetch may be running, and the last attempt must be
        // over a minute old. A failing service is then retried once a minute rather than every
        // tick.
        if (stale && !fetching && ms - lastAttempt > RETRY_MS) {
            refresh(server, null);
        }
    }

    static void refresh(MinecraftServer server, Runnable then) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // With no city, or while a fetch is running, this returns at once and then is not run.
        if (!cfg.hasCity() || fetching) {
            return;
        }
        fetching = true;
        lastAttempt = System.currentTimeMillis();
        double latitude = cfg.latitude;
        double longitude = cfg.longitude;
        // The HTTP call runs off-thread, and its completion is handed back to the server thread
        // with server.execute before any world state is touched.
        Geo.weather(latitude, longitude).whenComplete((w, err) -> server.execute(() -> {
            // The flag is cleared before the error check so that a failure doesn't block later
            // attempts.
            fetching = false;
            // A city set while this fetch ran skipped its own refresh, so this one is dropped and
            // the new city is fetched instead.
            if (latitude != cfg.latitude || longitude != cfg.longitude) {
                refresh(server, then);
                return;
            }
            if (err != null) {
                LOGGER.warn("Could not fetch weather for {}: {}", cfg.city, err.getMessage());
                return;
            }
            Weather old = weather;
            weather = w;
            applyAll(server);
            // An announcement needs an earlier reading to compare with, so the first fetch after
            // start-up or after /setcity stays silent. After that, a change in sky type or in the
            // snowy flag triggers one.
            if (cfg.enabled && cfg.syncWeather && cfg.announce && old != null
                    && (old.sky() != w.sky() || old.snowy() != w.snowy())) {
                announce(server, w);
            }
            // then runs only after a successful fetch.
            if (then != null) {
                then.run();
            }
        }));
    }

    /** Re-apply time and weather now. */
    static void applyAll(MinecraftServer server) {
        Weather w = weather;
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // Nothing is applied until weather exists, because the time calculation needs its sunrise
        // and sunset.
        if (w == null || !cfg.enabled || !cfg.hasCity()) {
            return;
        }
        applyTime(server, w);
        if (cfg.syncWeather) {
            applyWeather(server, w);
        }
    }

    private static Holder<WorldClock> overworldClock(MinecraftServer server) {
        return server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
    }

    /** Pin the overworld to the real time-of-day. */
    static void applyTime(MinecraftServer server, Weather w) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        if (!cfg.syncTime) {
            return;
        }
        Holder<WorldClock> clock = overworldClock(server);
        // Keep the clock paused so it only moves when set from the real time.
        server.clockManager().setPaused(clock, true);
        // Sky.totalTicks maps the city's current time onto the overworld clock using the fetched
        // sunrise and sunset.
        server.clockManager().setTotalTicks(clock, Sky.totalTicks(now(), w.sunrise(), w.sunset()));
    }

    /** Make the vanilla weather match reality. */
    static void applyWeather(MinecraftServer server, Weather w) {
        switch (w.sky()) {
            // The arguments are clear time, rain time, raining and thundering. 18,000 ticks is 15
            // minutes at 20 ticks a second, which is longer than the 10-minute refresh, so each
            // successful refresh re-sets the weather before it lapses.
            case CLEAR -> server.setWeatherParameters(WEATHER_TICKS, 0, false, false);
            case RAIN -> server.setWeatherParameters(0, WEATHER_TICKS, true, false);
            case THUNDER -> server.setWeatherParameters(0, WEATHER_TICKS, true, true);
        }
    }

    static void releaseTime(MinecraftServer server) {
        // Unpausing hands the clock back to the normal day cycle from wherever it was last pinned.
        server.clockManager().setPaused(overworldClock(server), false);
    }

    private static void announce(MinecraftServer server, Weather w) {
        String text = switch (w.sky()) {
            case CLEAR -> "The rain has stopped in " + MinoVoConfig.INSTANCE.city + ".";
            case RAIN -> (w.snowy() ? "It's started snowing" : "It's started raining")
                    + " in " + MinoVoConfig.INSTANCE.city + ".";
            case THUNDER -> "A thunderstorm has rolled into " + MinoVoConfig.INSTANCE.city + ".";
        };
        server.getPlayerList().broadcastSystemMessage(
                prefix().append(Component.literal(text).withStyle(ChatFormatting.AQUA)), false);
    }

    static MutableComponent prefix() {
        return Component.literal("[Real City] ").withStyle(ChatFormatting.GOLD);
    }

    private static void greet(ServerPlayer player) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // Joining players are greeted only when a city is set and sync is on.
        if (!cfg.hasCity() || !cfg.enabled) {
            return;
        }
        Weather w = weather;
        String line = "Live from " + cfg.city + ": " + now().format(CLOCK);
        if (w != null) {
            // The temperature is rounded to a whole degree, so 12.6 becomes 13.
            line += ", " + Math.round(w.temp()) + "\u00b0C, " + w.describe().toLowerCase();
        }
        player.sendSystemMessage(prefix().append(Component.literal(line).withStyle(ChatFormatting.YELLOW)));
    }

    private static void hud(MinecraftServer server) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        Weather w = weather;
        // The line is built once per run and sent to each player not in hudOff. The true flag puts
        // it in the action bar, which fades, hence the resend every 40 ticks.
        String bar = cfg.city + "  " + now().format(CLOCK);
        if (w != null) {
            bar += "  " + Math.round(w.temp()) + "\u00b0C  " + w.describe();
        }
        Component msg = Component.literal(bar).withStyle(ChatFormatting.WHITE);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!hudOff.contains(p.getUUID())) {
                p.sendSystemMessage(msg, true);
            }
        }
    }
}

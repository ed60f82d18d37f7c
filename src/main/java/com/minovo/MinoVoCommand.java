/*
 * Registers the /setcity, /city and /minovo commands and carries each one out against the shared
 * config and MinoVo state. /setcity and /minovo are limited to singleplayer hosts and
 * operators, while /city shows information and toggles the per-player action bar for anyone.
 * /setcity runs an async lookup, then on the server thread saves the place, clears the cached
 * weather and starts a refresh whose callback broadcasts the new state. Each config change is
 * saved at once and followed by re-applying or releasing the world clock.
 */
package com.minovo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.ZonedDateTime;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MinoVoCommand {
    private MinoVoCommand() {}

    /** Anyone on their own world may reconfigure it; on a shared server that stays with operators. */
    private static boolean canConfigure(CommandSourceStack src) {
        // && binds tighter than ||, so the check passes on a singleplayer server, or for any
        // source with gamemaster permission whatever the server type.
        return src.getServer() != null && src.getServer().isSingleplayer()
                || Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(src);
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // With no argument, /setcity shows the same information as /city. The greedy string takes
        // the rest of the line, commas and spaces included. Under /city, "hud" alone toggles the
        // action bar, and "hud true" or "hud false" sets it.
        d.register(Commands.literal("setcity")
                .requires(MinoVoCommand::canConfigure)
                .executes(ctx -> info(ctx.getSource()))
                .then(Commands.argument("city", StringArgumentType.greedyString())
                        .executes(ctx -> setCity(ctx.getSource(), StringArgumentType.getString(ctx, "city")))));

        // Anyone can see the time and weather.
        d.register(Commands.literal("city")
                .executes(ctx -> info(ctx.getSource()))
                .then(Commands.literal("hud")
                        .executes(ctx -> hud(ctx.getSource(), null))
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> hud(ctx.getSource(), BoolArgumentType.getBool(ctx, "on"))))));

        // The rest of the config is for whoever runs the server.
        d.register(Commands.literal("minovo")
                .requires(MinoVoCommand::canConfigure)
                .executes(ctx -> info(ctx.getSource()))
                .then(Commands.literal("on").executes(ctx -> enable(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> enable(ctx.getSource(), false)))
                .then(Commands.literal("refresh").executes(ctx -> refresh(ctx.getSource())))
                .then(Commands.literal("time")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> toggle(ctx.getSource(), "time", BoolArgumentType.getBool(ctx, "on")))))
                .then(Commands.literal("weather")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> toggle(ctx.getSource(), "weather", BoolArgumentType.getBool(ctx, "on")))))
                .then(Commands.literal("announce")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> toggle(ctx.getSource(), "announce", BoolArgumentType.getBool(ctx, "on"))))));
    }

    /**
     * The false flag keeps the message from also being sent to operators.
     */
    private static void say(CommandSourceStack src, String text, ChatFormatting color) {
        src.sendSuccess(() -> MinoVo.prefix().append(Component.literal(text).withStyle(color)), false);
    }

    private static int setCity(CommandSourceStack src, String input) {
        MinecraftServer server = src.getServer();
        // The lookup takes time, so the player is told before it starts.
        say(src, "Looking up " + input + "...", ChatFormatting.GRAY);

        // Geo.find runs off-thread and its result is handled on the server thread. The command
        // itself returns 1 at once, before any result is known.
        Geo.find(input).whenComplete((city, err) -> server.execute(() -> {
            // A network or HTTP error arrives as err, wrapped by the future; a place that simply
            // wasn't found arrives as a null city.
            if (err != null) {
                src.sendFailure(Component.literal("Couldn't reach the weather service: "
                        + rootMessage(err) + ". Check your internet and try again."));
                return;
            }
            if (city == null) {
                src.sendFailure(Component.literal("Couldn't find \"" + input
                        + "\". Try the city and country, like /setcity Manchester, UK"));
                return;
            }

            MinoVoConfig cfg = MinoVoConfig.INSTANCE;
            cfg.city = city.name();
            cfg.region = city.region();
            cfg.country = city.country();
            cfg.timezone = city.timezone();
            cfg.latitude = city.lat();
            cfg.longitude = city.lon();
            // Choosing a city turns sync on, and the config is saved before any weather is
            // fetched.
            cfg.enabled = true;
            MinoVoConfig.save();

            // The old weather belongs to the previous city, so it is dropped. This also makes
            // onTick treat the cache as stale and keeps refresh from announcing a change on the
            // first reading.
            MinoVo.weather = null;
            say(src, "City set to " + cfg.fullName() + ". Getting the weather...", ChatFormatting.GREEN);
            // Once the first fetch succeeds, the callback broadcasts the new time and weather to
            // everyone.
            MinoVo.refresh(server, () -> {
                Weather w = MinoVo.weather;
                if (w == null) {
                    say(src, "Saved, but the weather lookup failed. It will keep retrying.", ChatFormatting.RED);
                    return;
                }
                server.getPlayerList().broadcastSystemMessage(
                        MinoVo.prefix().append(Component.literal("The world now follows " + cfg.city + ": "
                                + MinoVo.now().format(MinoVo.CLOCK) + ", " + Math.round(w.temp())
                                + "\u00b0C, " + w.describe().toLowerCase() + ".")
                                .withStyle(ChatFormatting.YELLOW)),
                        false);
            });
        }));
        return 1;
    }

    /** Unwrap to the root cause so players see the real reason. */
    private static String rootMessage(Throwable t) {
        // Walks to the innermost cause. For a CompletionException around a RuntimeException around
        // IOException("HTTP 500"), the text shown is "HTTP 500". A cause without a message shows
        // its class name instead.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    private static int info(CommandSourceStack src) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // Returns 0 so that callers can tell no city is set.
        if (!cfg.hasCity()) {
            say(src, "No city set yet. Try /setcity Manchester, UK or /setcity Los Angeles", ChatFormatting.YELLOW);
            return 0;
        }
        ZonedDateTime now = MinoVo.now();
        Weather w = MinoVo.weather;

        say(src, cfg.fullName() + (cfg.enabled ? "" : "  (sync is OFF)"), ChatFormatting.GREEN);
        line(src, "Local time", now.format(MinoVo.CLOCK) + "  (" + cfg.timezone + ")");
        if (w != null) {
            // Fahrenheit is computed from Celsius, so 20°C gives 20*9/5.0+32 = 68°F. fmt rounds
            // every number to whole units.
            line(src, "Weather", w.describe() + ", " + fmt(w.temp()) + "\u00b0C / "
                    + fmt(w.temp() * 9 / 5.0 + 32) + "\u00b0F (feels like " + fmt(w.feels()) + "\u00b0C),"
                    + " wind " + fmt(w.wind()) + " km/h");
            // Sunrise and sunset are shown only when both are present.
            if (w.sunrise() != null && w.sunset() != null) {
                line(src, "Sun", "rises " + w.sunrise().format(MinoVo.CLOCK)
                        + ", sets " + w.sunset().format(MinoVo.CLOCK));
            }
        } else {
            line(src, "Weather", "not loaded yet");
        }
        // The moon phase is taken at local noon of today, so the shown phase stays the same all
        // day in the city's timezone.
        int phase = Sky.moonPhase(now.toLocalDate().atTime(12, 0).atZone(now.getZone()));
        line(src, "Moon", Sky.MOON_NAMES[phase]);
        // With both on, this reads "time weather"; with one on, just that word; with neither,
        // "nothing".
        line(src, "Syncing", (cfg.syncTime ? "time " : "") + (cfg.syncWeather ? "weather" : "")
                + (cfg.syncTime || cfg.syncWeather ? "" : "nothing"));
        return 1;
    }

    private static String fmt(double v) {
        return String.valueOf(Math.round(v));
    }

    private static void line(CommandSourceStack src, String label, String value) {
        src.sendSuccess(() -> Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }

    private static int hud(CommandSourceStack src, Boolean on) {
        ServerPlayer p = src.getPlayer();
        // The console and command blocks have no player, so they get an error and 0.
        if (p == null) {
            src.sendFailure(Component.literal("Only players have an action bar."));
            return 0;
        }
        // With no value, the state flips: a player in hudOff gets show=true and is removed.
        boolean show = on != null ? on : MinoVo.hudOff.contains(p.getUUID());
        if (show) {
            MinoVo.hudOff.remove(p.getUUID());
        } else {
            MinoVo.hudOff.add(p.getUUID());
        }
        say(src, "Action bar " + (show ? "on" : "off") + ".", ChatFormatting.GREEN);
        return 1;
    }

    private static int enable(CommandSourceStack src, boolean on) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // The flag is set and saved before the city check. /minovo on without a city therefore
        // still stores enabled=true, but it applies nothing and returns 0.
        cfg.enabled = on;
        MinoVoConfig.save();
        if (on) {
            if (!cfg.hasCity()) {
                say(src, "Pick a city first: /setcity Manchester, UK", ChatFormatting.YELLOW);
                return 0;
            }
            MinoVo.applyAll(src.getServer());
            say(src, "Real City is on. The world follows " + cfg.city + ".", ChatFormatting.GREEN);
        } else {
            // Turning off unpauses the clock, while the last applied weather runs on for its own
            // duration.
            MinoVo.releaseTime(src.getServer());
            say(src, "Real City is off. Time and weather are back to normal.", ChatFormatting.YELLOW);
        }
        return 1;
    }

    private static int toggle(CommandSourceStack src, String what, boolean on) {
        MinoVoConfig cfg = MinoVoConfig.INSTANCE;
        // Any word other than time or weather sets announce; only the three literals registered
        // above reach this switch.
        switch (what) {
            case "time" -> {
                cfg.syncTime = on;
                if (!on) {
                    // applyTime returns early when time sync is off, so the paused clock has to be
                    // released here or it would stay frozen.
                    MinoVo.releaseTime(src.getServer());
                }
            }
            case "weather" -> cfg.syncWeather = on;
            default -> cfg.announce = on;
        }
        MinoVoConfig.save();
        // Re-applies at once so that turning time or weather on takes effect without waiting for
        // the next tick or fetch.
        MinoVo.applyAll(src.getServer());
        say(src, "Sync " + what + ": " + (on ? "on" : "off"), ChatFormatting.GREEN);
        return 1;
    }

    private static int refresh(CommandSourceStack src) {
        if (!MinoVoConfig.INSTANCE.hasCity()) {
            say(src, "Pick a city first: /setcity Manchester, UK", ChatFormatting.YELLOW);
            return 0;
        }
        // "Updated." appears only after a successful fetch; a failure, or a fetch already running,
        // produces no reply here.
        MinoVo.refresh(src.getServer(), () -> say(src, "Updated.", ChatFormatting.GREEN));
        return 1;
    }
}

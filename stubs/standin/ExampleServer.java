/*
 * Example server: plays the host's part for the mod, since neither Minecraft nor the Fabric loader
 * can be had here. It creates the main entrypoints named in fabric.mod.json, calls onInitialize,
 * fires the command registration with its dispatcher, ticks 20 times a second on its own thread
 * and carries out typed lines there: "/command" as the console, "join NAME", "leave NAME",
 * "NAME /command" as that player, "status", and "stop". Everything the console and players are
 * sent is printed. Options: --singleplayer (otherwise a dedicated server) and --op NAME.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

/**
 * Plays the host for the mod. main reads the options, and load builds each main entrypoint listed
 * in fabric.mod.json and fires command registration. A separate thread then calls tick, aiming at
 * one tick every 50 ms while running is true. The input thread never touches game state: it queues
 * each typed line through server.execute, and queues running = false last, so lines typed before
 * stop are carried out before the loop ends. Console commands and listed operators run at level 4,
 * other players at 0.
 */
public final class ExampleServer {
    /** The permission level of the console and of operators. */
    private static final int OPERATOR_LEVEL = 4;

    private final MinecraftServer server;
    private final Set<String> operators;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean running = true;

    public ExampleServer(boolean singleplayer, Set<String> operators, Consumer<String> output) {
        this.server = new MinecraftServer(singleplayer, output);
        this.operators = operators;
    }

    public static void main(String[] args) throws Exception {
        boolean singleplayer = false;
        Set<String> operators = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--singleplayer")) {
                singleplayer = true;
            } else if (args[i].equals("--op") && i + 1 < args.length) {
                operators.add(args[++i]);
            } else {
                System.err.println("Options: [--singleplayer] [--op NAME]...");
                System.exit(2);
            }
        }
        ExampleServer host = new ExampleServer(singleplayer, operators, System.out::println);
        host.load();
        Thread thread = new Thread(host::run, "Server thread");
        thread.start();
        System.out.println("Type /command, NAME /command, join NAME, leave NAME, status or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            String typed = line;
            host.server.execute(() -> host.handle(typed));
        }
        host.server.execute(() -> host.running = false);
        thread.join();
    }

    public MinecraftServer server() {
        return server;
    }

    /** Loads the mod afresh from fabric.mod.json and registers its commands. */
    public void load() throws IOException, ReflectiveOperationException {
        CommandRegistrationCallback.EVENT.clear();
        ServerTickEvents.END_SERVER_TICK.clear();
        ServerPlayConnectionEvents.JOIN.clear();
        ServerPlayConnectionEvents.DISCONNECT.clear();
        JsonObject mod;
        try (InputStream in = ExampleServer.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Class<?> type = Class.forName(entrypoint.getAsString());
            ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
        }
        // Fabric hands this callback a command build context and the registration environment;
        // here both are null, so a registration that reads either gets null.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null, null));
    }

    private void run() {
        for (long next = System.currentTimeMillis(); running; next += 50) {
            tick();
            try {
                Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One server tick: the queued tasks and clocks, then the end-of-tick event. */
    public void tick() {
        server.tickServer();
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(server));
    }

    /** Carries out one typed line; call it on the server thread. */
    public void handle(String line) {
        String[] words = line.strip().split("\\s+", 2);
        if (words[0].startsWith("/")) {
            command(null, line.strip().substring(1));
        } else if (words[0].equals("status")) {
            status();
        } else if (words.length < 2) {
            server.print("Type /command, NAME /command, join NAME, leave NAME, status or stop.");
        } else if (words[0].equals("join")) {
            ServerPlayer player = new ServerPlayer(server, words[1]);
            server.getPlayerList().getPlayers().add(player);
            server.print(words[1] + " joined the game");
            // Fabric passes join listeners a packet sender; here it is null.
            ServerPlayConnectionEvents.JOIN.fire(listener ->
                    listener.onPlayReady(new ServerGamePacketListenerImpl(player), null, server));
        } else {
            String name = words[0].equals("leave") ? words[1] : words[0];
            ServerPlayer player = player(name);
            if (player == null) {
                server.print("No player is called " + name + ".");
            } else if (words[0].equals("leave")) {
                ServerPlayConnectionEvents.DISCONNECT.fire(listener ->
                        listener.onPlayDisconnect(new ServerGamePacketListenerImpl(player), server));
                server.getPlayerList().getPlayers().remove(player);
                server.print(name + " left the game");
            } else if (words[1].startsWith("/")) {
                command(player, words[1].substring(1));
            } else {
                server.print("Type /command, NAME /command, join NAME, leave NAME, status or stop.");
            }
        }
    }

    private ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }

    /** Runs a command as the console (player null) or as a player. */
    private void command(ServerPlayer player, String command) {
        int level = player == null || operators.contains(player.getName()) ? OPERATOR_LEVEL : 0;
        CommandSourceStack source = new CommandSourceStack(server, player, level);
        try {
            dispatcher.execute(command, source);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void status() {
        Holder<WorldClock> clock = server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
        long ticks = server.clockManager().getTotalTicks(clock);
        server.print("Overworld clock " + (server.clockManager().isPaused(clock) ? "paused" : "running")
                + ", total ticks " + ticks + ", time of day " + ticks % 24000 + ", moon phase " + ticks / 24000 % 8
                + "; weather " + (server.isThundering() ? "thunder" : server.isRaining() ? "rain" : "clear"));
    }
}

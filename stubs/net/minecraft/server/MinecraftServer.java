/*
 * Stand-in for Minecraft's MinecraftServer, keeping only what the mod reaches: a task queue that
 * the server thread runs each tick, the singleplayer flag, the player list, the weather it was
 * last given, the registry holding the overworld clock, and the clock manager. Everything sent to
 * the console or a player is handed to the host's output as a line of text.
 */
package net.minecraft.server;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

public class MinecraftServer {
    private final boolean singleplayer;
    private final Consumer<String> output;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ClockManager clockManager = new ClockManager();
    private final Holder<WorldClock> overworldClock = new Holder<>(new WorldClock());
    private final RegistryAccess registryAccess = new RegistryAccess(Map.of(Registries.WORLD_CLOCK,
            new Registry<>(Map.of(WorldClocks.OVERWORLD, overworldClock))));
    private boolean raining;
    private boolean thundering;

    public MinecraftServer(boolean singleplayer, Consumer<String> output) {
        this.singleplayer = singleplayer;
        this.output = output;
        clockManager.setTotalTicks(overworldClock, 0);
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick on the server thread: the queued tasks, then the running clocks move on. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        clockManager.tick();
    }

    public boolean isSingleplayer() {
        return singleplayer;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Sets clear weather, or rain with or without thunder, for the given times in ticks. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ClockManager clockManager() {
        return clockManager;
    }

    /** Writes a message to the console. */
    public void sendSystemMessage(Component message) {
        print(message.getString());
    }

    /** Hands a line to the host's output. */
    public void print(String line) {
        output.accept(line);
    }
}

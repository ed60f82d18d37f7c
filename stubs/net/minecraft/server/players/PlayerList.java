/*
 * Stand-in for Minecraft's PlayerList: the players online, and a broadcast that reaches each of
 * them and the console.
 */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The players online; the host adds and removes them. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Sends a message to the console and every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        players.forEach(player -> player.sendSystemMessage(message, overlay));
    }
}

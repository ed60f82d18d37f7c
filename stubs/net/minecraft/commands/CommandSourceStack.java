/*
 * Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console when
 * the player is null), on which server and with which permission level. Replies go to the player,
 * or to the server console.
 */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** True when this source has at least that permission level. */
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Sends a reply; this host has no other operators to copy it to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    /** Sends an error reply. */
    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}

/*
 * Stand-in for Minecraft's ServerPlayer: a named player with an offline-mode UUID. Chat goes to
 * the host's output as "[NAME] text", and the action bar as "[NAME action bar] text" when it
 * changes.
 */
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private String actionBar;

    public ServerPlayer(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Sends a chat message. */
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Sends a chat message, or with overlay true sets the action-bar text. */
    public void sendSystemMessage(Component message, boolean overlay) {
        String text = message.getString();
        if (!overlay) {
            server.print("[" + name + "] " + text);
        } else if (!text.equals(actionBar)) {
            actionBar = text;
            server.print("[" + name + " action bar] " + text);
        }
    }
}

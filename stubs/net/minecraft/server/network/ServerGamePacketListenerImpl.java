/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, handed to the join
 * and disconnect events.
 */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}

/*
 * Stand-in for the Fabric API's CommandRegistrationCallback: fired by the host with its command
 * dispatcher so that mods can register commands.
 */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /** Registers commands; the registry access and environment are not used by this host. */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object environment);
}

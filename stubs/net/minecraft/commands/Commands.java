/*
 * Stand-in for Minecraft's Commands: builders for command nodes and the permission check.
 */
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

import java.util.function.Predicate;

public final class Commands {
    private Commands() {}

    /** The level of operators who may change the game. */
    public static final int LEVEL_GAMEMASTERS = 2;

    /** A literal word. */
    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    /** A typed argument. */
    public static ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    /** Passes sources with at least that permission level. */
    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }
}

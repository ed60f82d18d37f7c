/*
 * Stand-in for Brigadier's StringArgumentType: a greedy string that takes the rest of the line.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /** The rest of the line, spaces and commas included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    /** The parsed string argument of that name. */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String text) {
        return text;
    }

    @Override
    public boolean greedy() {
        return true;
    }
}

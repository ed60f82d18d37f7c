/*
 * Stand-in for Brigadier's BoolArgumentType: one word, true or false.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    /** A true or false argument. */
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    /** The parsed boolean argument of that name. */
    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String text) {
        if (!text.equals("true") && !text.equals("false")) {
            throw new IllegalArgumentException("Invalid boolean, expected true or false but found " + text);
        }
        return Boolean.valueOf(text);
    }
}

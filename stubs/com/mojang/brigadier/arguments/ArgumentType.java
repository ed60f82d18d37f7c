/*
 * Stand-in for Brigadier's ArgumentType: turns the typed text of one argument into its value.
 */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The value of the typed text; an IllegalArgumentException when it can't be read. */
    T parse(String text);

    /** True when the argument takes the rest of the line rather than one word. */
    default boolean greedy() {
        return false;
    }
}

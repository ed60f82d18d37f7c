/*
 * Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed
 * line through them, word by word, to the reached node's command. An unknown, forbidden or
 * incomplete command, or a value its argument can't take, is reported as an
 * IllegalArgumentException.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    /** Adds a top-level command. */
    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Parses a line (without its slash) for a source and runs its command; returns the result. */
    public int execute(String line, S source) {
        ArgumentBuilder<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        String rest = line.strip();
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.children()) {
                if (child.type() == null ? child.name().equals(word) : next == null) {
                    next = child;
                }
            }
            if (next == null || !next.requirement().test(source)) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + line.strip());
            }
            if (next.type() != null) {
                if (next.type().greedy()) {
                    word = rest;
                }
                arguments.put(next.name(), next.type().parse(word));
            }
            rest = rest.substring(word.length()).strip();
            node = next;
        }
        if (node == root || node.command() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + line.strip());
        }
        return node.command().applyAsInt(new CommandContext<>(source, arguments));
    }
}

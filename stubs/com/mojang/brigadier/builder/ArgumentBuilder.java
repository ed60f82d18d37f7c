/*
 * Stand-in for Brigadier's argument builders and command nodes in one: a literal word (no type) or
 * a typed argument, with its requirement, its command and its children.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private ToIntFunction<CommandContext<S>> command;

    /** A literal word when type is null, otherwise a typed argument. */
    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    /** Only sources that pass may use this node. */
    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** The command run when the line ends at this node. */
    public ArgumentBuilder<S> executes(ToIntFunction<CommandContext<S>> command) {
        this.command = command;
        return this;
    }

    /** Adds a child node. */
    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public String name() {
        return name;
    }

    public ArgumentType<?> type() {
        return type;
    }

    public List<ArgumentBuilder<S>> children() {
        return children;
    }

    public Predicate<S> requirement() {
        return requirement;
    }

    public ToIntFunction<CommandContext<S>> command() {
        return command;
    }
}

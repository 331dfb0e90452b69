// Stand-in for Mojang brigadier's ArgumentBuilder: children, requirement and command of a node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = s -> true;

    protected abstract T getThis();
    /**
     * Only literal builders fit the cast here; brigadier's then takes any ArgumentBuilder.
     */
    public T then(ArgumentBuilder<S, ?> child) { children.add((LiteralArgumentBuilder<S>) child); return getThis(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
}

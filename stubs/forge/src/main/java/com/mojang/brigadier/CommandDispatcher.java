// Stand-in for Mojang brigadier's CommandDispatcher: registers literal trees and runs space-separated input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(r -> r.getLiteral().equals(command.getLiteral()));
        roots.add(command);
        return command;
    }

    /** Walks the literal words; an unknown word, a failed requirement or a node without a command is a syntax error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            LiteralArgumentBuilder<S> next = null;
            for (LiteralArgumentBuilder<S> child : level)
                if (child.getLiteral().equals(word) && child.getRequirement().test(source)) next = child;
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            level = next.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}

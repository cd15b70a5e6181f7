// Stand-in for Brigadier, the game's command library: called members only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the literal words of the input from the root. A word that no child names, or whose
     * child the source may not use, fails as the game does; so does input that ends on a node with
     * no command.
     */
    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split(" +")) {
            LiteralArgumentBuilder<S> next = child(node.getArguments(), word, source);
            if (next == null) {
                // Refusals are IllegalArgumentException here, where Brigadier throws its checked
                // CommandSyntaxException.
                throw new IllegalArgumentException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    private LiteralArgumentBuilder<S> child(List<LiteralArgumentBuilder<S>> children, String word, S source) {
        for (LiteralArgumentBuilder<S> child : children) {
            if (child.getLiteral().equals(word) && child.getRequirement().test(source)) {
                return child;
            }
        }
        return null;
    }
}

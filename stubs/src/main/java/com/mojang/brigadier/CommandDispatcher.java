// Stand-in for brigadier's command dispatcher, so the mod can build and run without the game.
// Literal-only: a command line is its space-separated literals.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    public LiteralCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            node = node.getChild(word);
            if (node == null) throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, Map.of()));
    }
}

// Stand-in for brigadier's literal command node, so the mod can build and run without the game.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> {
    private final String literal;
    private Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Command<S> command) {
        this.literal = literal;
        this.command = command;
    }

    public String getLiteral() { return literal; }

    public Command<S> getCommand() { return command; }

    public LiteralCommandNode<S> getChild(String name) { return children.get(name); }

    public Collection<LiteralCommandNode<S>> getChildren() { return children.values(); }

    /** Adds a child; one with the same literal is merged into the existing child. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> old = children.get(node.literal);
        if (old == null) {
            children.put(node.literal, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (LiteralCommandNode<S> grandchild : node.children.values()) old.addChild(grandchild);
    }
}

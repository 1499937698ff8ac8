// Stand-in for brigadier's literal command node, so the mod can build and run without the game.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

public class LiteralCommandNode<S> {
    private final String literal;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal) {
        this.literal = literal;
    }

    public LiteralCommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a second one with the same literal is dropped. */
    public void addChild(LiteralCommandNode<S> node) {
        children.putIfAbsent(node.literal, node);
    }
}

// Stand-in for brigadier's literal argument builder, so the mod can build and run without the game.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    public LiteralCommandNode<S> build() {
        return new LiteralCommandNode<>(literal);
    }
}

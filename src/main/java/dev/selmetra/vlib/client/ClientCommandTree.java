package dev.selmetra.vlib.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Builds a mod's client command branch; handed to the loader through {@link VClient#clientCommands}.
 */
public interface ClientCommandTree {
    /** Builds the branch for the loader's command source type. */
    <S> LiteralArgumentBuilder<S> build(CommandSupport<S> support);
}

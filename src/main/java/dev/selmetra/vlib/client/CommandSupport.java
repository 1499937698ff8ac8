package dev.selmetra.vlib.client;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_243;

/**
 * Resolves command arguments on the client side for a {@link ClientCommandTree}; the loader
 * adapter supplies it when building the tree.
 */
@FunctionalInterface
public interface CommandSupport<S> {
    /** The position the named argument gives. */
    class_243 position(CommandContext<S> context, String name) throws CommandSyntaxException;
}

/*
 * Connects VClient's client services to Fabric API events: most methods register the given action
 * on a Fabric event (client tick, HUD render, world render, command registration, connection
 * changes), while clientSetup runs it at once. install hands one private instance to
 * VClient.install. keyMapping must run before field_1690 is set on the instance returned by
 * class_310.method_1551, or it throws. disconnect builds a WorldLeave per action whose joined
 * field is shared by four listeners, so the action runs once for each connection that is left.
 */
package dev.selmetra.vlib.fabric.client;

import com.mojang.brigadier.context.CommandContext;

import dev.selmetra.vlib.client.ClientCommandTree;
import dev.selmetra.vlib.client.VClient;
import dev.selmetra.vlib.client.WorldFrame;

import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2267;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * The Fabric implementation of {@link VClient.ClientServices}.
 */
public final class VFabricClient implements VClient.ClientServices {

    /**
     * The private constructor means the only instance is the one install creates.
     */
    private VFabricClient() {
    }

    /** Installs the Fabric services. Call from the mod's client entrypoint. */
    public static void install() {
        VClient.install(new VFabricClient());
    }

    @Override
    public void clientSetup(Runnable action) {
        // Setup is not deferred to any event, so it happens whenever the caller invokes this,
        // normally during the client entrypoint.
        action.run();
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        // Any phase other than START registers on END_CLIENT_TICK.
        if (phase == VClient.Phase.START) {
            ClientTickEvents.START_CLIENT_TICK.register(minecraft -> action.run());
        } else {
            ClientTickEvents.END_CLIENT_TICK.register(minecraft -> action.run());
        }
    }

    @Override
    public void keyMapping(VClient.Key key) {
        class_310 minecraft = class_310.method_1551();
        // A null instance or a null field_1690 lets registration go ahead; otherwise it throws
        // with the message below instead of adding the binding.
        if (minecraft != null && minecraft.field_1690 != null) {
            throw new IllegalStateException(
                    "VClient.keyMapping was called after the game's options were built: register key mappings from the mod's client entrypoint");
        }
        KeyBindingHelper.registerKeyBinding(key.make());
    }

    @Override
    public class_3675.class_306 boundKey(class_304 key) {
        return KeyBindingHelper.getBoundKeyOf(key);
    }

    @Override
    public boolean modifierActive(class_304 key) {
        // No separate modifier is tested here.
        return true;
    }

    @Override
    public void hud(VClient.HudLayer layer) {
        // The layer receives the value of method_60637(false) on the tick counter, the same call
        // renderWorld makes.
        HudRenderCallback.EVENT.register((graphics, tick) -> layer.render(graphics, tick.method_60637(false)));
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        // Each call adds another listener, so every renderer given here runs on each
        // AFTER_TRANSLUCENT event, each with a new WorldFrame.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> renderer.accept(new WorldFrame(context.matrixStack(),
                context.camera(), context.tickCounter().method_60637(false))));
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // The tree is built again each time the callback fires, and position arguments are
        // resolved through position below.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registries) ->
                dispatcher.register(tree.build(VFabricClient::position)));
    }

    @Override
    public void configScreen(Function<class_437, class_437> factory) {
        // No config screen is registered on Fabric; the factory is ignored.
    }

    @Override
    public void disconnect(Runnable action) {
        // Each call registers four new listeners with their own joined state, and nothing here
        // unregisters them.
        new WorldLeave(action).register();
    }

    /**
     * Runs the action once when the joined connection is left: by joining another one, by a disconnect, by the client
     * no longer having that connection, or by the client stopping.
     */
    private static final class WorldLeave {
        private final Runnable action;
        /**
         * Null means no connection is tracked; left resets it, so the action runs once per join.
         */
        private class_634 joined;

        WorldLeave(Runnable action) {
            this.action = action;
        }

        void register() {
            // Joining a different connection leaves the previous one first.
            ClientPlayConnectionEvents.JOIN.register((handler, sender, minecraft) -> {
                // Joining the same handler again neither leaves it nor runs the action.
                if (joined != null && joined != handler) {
                    left();
                }
                joined = handler;
            });
            ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> {
                // A DISCONNECT for a handler other than joined, or while method_18854() is false,
                // is ignored here; the tick check below can still catch it.
                if (minecraft.method_18854() && handler == joined) {
                    left();
                }
            });
            // A tick whose current connection is not the joined one means it is gone.
            ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
                if (joined != null && minecraft.method_1562() != joined) {
                    left();
                }
            });
            ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
                if (joined != null) {
                    left();
                }
            });
        }

        private void left() {
            // Clearing first means later events see no joined connection and do not run the action
            // again for it.
            joined = null;
            action.run();
        }
    }

    /** Resolves a position argument against a command source built from the client player. */
    private static class_243 position(CommandContext<FabricClientCommandSource> context, String argument) {
        class_746 player = context.getSource().getPlayer();
        // The source takes the player's method_19538 and method_5802 values, level 0, and the
        // player's names, with the player passed as the final argument.
        class_2168 source = new class_2168(class_2165.field_17395, player.method_19538(),
                player.method_5802(), null, 0, player.method_5477().getString(), player.method_5476(), null, player);
        // The named argument is read as a class_2267 and resolved against that source with
        // method_9708.
        return context.getArgument(argument, class_2267.class).method_9708(source);
    }
}

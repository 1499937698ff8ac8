// Part of the stand-in launcher (no stand-in of a host class): renders one frame as the game does (entities with
// their Trinkets features, the world pass, the HUD, the open screen) and prints what was drawn.
package standin;

import dev.emi.trinkets.api.*;
import dev.emi.trinkets.api.client.*;

import java.io.PrintStream;
import java.util.*;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.*;
import net.minecraft.class_4597.class_4598.Vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Frame {
    private Frame() {}

    /** Sets of quads listed per layer, one a line. */
    private static final int LISTED = 40;

    /** The stand-in player model: a head on a neck at the model origin, legs 12 pixels below. */
    private static final class_572<class_1309> MODEL = new class_572<>(new class_630(List.of(), Map.of(
            "head", part(0, 0, new class_630.class_628(-4, -8, -4, 8, 8, 8)),
            "right_leg", part(-1.9f, 12, new class_630.class_628(-2, 0, -2, 4, 12, 4)),
            "left_leg", part(1.9f, 12, new class_630.class_628(-2, 0, -2, 4, 12, 4))))) {
        // Only the head turns here, and this model has no body or arms; the game's player model
        // also swings its arms and legs from the limb values.
        @Override public void method_2819(class_1309 e, float limb, float limbDistance, float age, float headYaw, float headPitch) {
            head.yaw = (float) Math.toRadians(headYaw);
            head.pitch = (float) Math.toRadians(headPitch);
        }
    };

    private static class_630 part(float x, float y, class_630.class_628 box) {
        class_630 p = new class_630(List.of(box), Map.of());
        p.pivotX = x;
        p.pivotY = y;
        p.setInitial();
        return p;
    }

    public static void render(class_310 client, PrintStream out) { render(client, 0f, out); }

    public static void render(class_310 client, float partial, PrintStream out) {
        client.runTasks(); // each frame starts with the client's queued tasks
        // The argument is ignored, so every caller gets this frame's partial tick; the game's
        // counter can answer differently for true and false while ticking is frozen or paused.
        class_9779 ticks = ignoreFreeze -> partial;
        class_746 player = client.field_1724;
        if (client.field_1687 != null && player != null) world(client, player, ticks, partial, out);
        // The HUD callback runs over a loaded world, also while F1 hides the HUD or a screen is open: its layers check.
        if (client.field_1687 != null) {
            class_332 g = new class_332(client.width, client.height);
            HudRenderCallback.EVENT.invoker().onHudRender(g, ticks);
            boolean hidden = client.field_1690 != null && client.field_1690.field_1842;
            out.println("hud" + (hidden ? " (hidden by F1)" : "") + ": " + (g.ops.isEmpty() ? "nothing drawn" : g.ops.size() + " draws"));
            ScreenInput.drawn(g, "  ", out);
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            class_332 g = new class_332(client.width, client.height);
            screen.method_25394(g, (int) ScreenInput.mouseX, (int) ScreenInput.mouseY, partial);
            out.println("screen " + ScreenInput.title(screen) + ": " + g.ops.size() + " draws");
            ScreenInput.drawn(g, "  ", out);
        }
        ScreenInput.toasts(client, out);
    }

    private static void world(class_310 client, class_746 player, class_9779 ticks, float partial, PrintStream out) {
        class_4184 camera = new class_4184();
        camera.update(player.method_33571(), player.method_36454(), player.pitch());
        class_243 eye = camera.method_19326();
        Matrix4f view = new Matrix4f().lookAlong(camera.method_19335(), camera.method_19336());
        Matrix4f back = new Matrix4f(view).invert();
        class_4597.class_4598 buffers = client.method_22940().method_23000();
        buffers.draw();
        buffers.drawn.clear();
        client.method_1480().drawn.clear();
        out.printf("frame: eye %s yaw %s pitch %s%n", pos(eye.field_1352, eye.field_1351, eye.field_1350),
                num(player.method_36454()), num(player.pitch()));

        // Entities come before the translucent pass; a player's Trinkets feature draws its worn trinkets.
        for (class_1297 e : client.field_1687.entities())
            if (e instanceof class_1657 p) trinkets(client, p, view, eye, partial, buffers);
        for (class_918.Drawn d : client.method_1480().drawn) {
            Matrix4f m = new Matrix4f(back).mul(d.pose());
            Vector3f at = m.getTranslation(new Vector3f());
            out.printf("  item %s on %s (%s) at %s size %s light %s overlay %d seed %d%n",
                    class_7923.field_41178.method_10221(d.stack().item()), class_7923.field_41177.method_10221(d.entity().method_5864()), d.mode(), pos(at.x + eye.field_1352, at.y + eye.field_1351, at.z + eye.field_1350),
                    num(m.getScale(new Vector3f()).x), light(d.light()), d.overlay(), d.seed());
        }

        class_4587 poses = new class_4587();
        poses.method_23760().method_23761().set(view);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(WorldRenderContext.of(poses, camera, ticks));
        buffers.draw();
        if (poses.depth() != 1) out.println("  pose stack left " + (poses.depth() - 1) + " deep");
        out.println("world: " + (buffers.drawn.isEmpty() ? "nothing drawn" : buffers.drawn.size() + " batches"));
        for (var batch : buffers.drawn) {
            int per = batch.layer().mode.vertices, n = batch.vertices().size() / per;
            // Quads placed by one pose (one mesh: a print, or the specks drawn at the camera) form a set, named by
            // where that pose puts its origin.
            Map<String, Group> sets = new LinkedHashMap<>();
            for (int q = 0; q < n; q++) {
                List<Vertex> quad = batch.vertices().subList(q * per, q * per + per);
                Vector3f o = back.transformPosition(new Vector3f(quad.get(0).origin)).add((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
                Group g = sets.computeIfAbsent(o.distance((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350) < 1e-3
                        ? "at the camera" : "at " + pos(o.x, o.y, o.z), k -> new Group());
                for (Vertex x : quad) g.add(back.transformPosition(new Vector3f(x.x, x.y, x.z)).add((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350), x);
            }
            out.println("  " + batch.layer() + ": " + n + " quads in " + sets.size() + " sets (world space)");
            int listed = 0;
            for (var e : sets.entrySet()) {
                if (listed++ == LISTED) { out.println("    +" + (sets.size() - LISTED) + " more sets"); break; }
                Group g = e.getValue();
                out.println("    " + e.getKey() + ": " + g.count / per + " quads x " + g.range(0) + " y " + g.range(1) + " z " + g.range(2) + " " + g.look());
            }
        }
    }

    /** Vertices in a set: their bounds, colours, alpha range and lights. */
    private static final class Group {
        int count, alphaMin = 255, alphaMax;
        final float[] min = {1e9f, 1e9f, 1e9f}, max = {-1e9f, -1e9f, -1e9f};
        final Set<String> colours = new LinkedHashSet<>(), lights = new LinkedHashSet<>();

        void add(Vector3f w, Vertex x) {
            count++;
            for (int c = 0; c < 3; c++) {
                min[c] = Math.min(min[c], w.get(c));
                max[c] = Math.max(max[c], w.get(c));
            }
            colours.add((x.color >> 16 & 255) + "," + (x.color >> 8 & 255) + "," + (x.color & 255));
            alphaMin = Math.min(alphaMin, x.color >>> 24);
            alphaMax = Math.max(alphaMax, x.color >>> 24);
            lights.add(light(x.light));
        }

        String look() {
            return "rgb " + String.join(" ", colours.stream().limit(4).toList()) + (colours.size() > 4 ? " +" + (colours.size() - 4) : "")
                    + " alpha " + (alphaMin == alphaMax ? alphaMin : alphaMin + ".." + alphaMax) + " light " + String.join(" ", lights);
        }

        String range(int c) { return min[c] == max[c] ? num(min[c]) : num(min[c]) + ".." + num(max[c]); }
    }

    /** Calls each worn trinket's renderer the way the player renderer's Trinkets feature does. */
    private static void trinkets(class_310 client, class_1657 p, Matrix4f view, class_243 eye, float partial,
                                 class_4597 buffers) {
        Optional<TrinketComponent> worn = TrinketsApi.getTrinketComponent(p);
        if (worn.isEmpty()) return;
        float age = p.field_6012 + partial;
        worn.get().forEach((slot, stack) -> {
            Optional<TrinketRenderer> renderer = TrinketRendererRegistry.getRenderer(stack.item());
            if (renderer.isEmpty()) return;
            // The entity's pose: at its feet, turned to its yaw, model space flipped (y down), 15/16 size, origin
            // 24 pixels up.
            class_4587 poses = new class_4587();
            poses.method_23760().method_23761().set(view);
            poses.method_22904(p.method_23317() - eye.field_1352, p.method_23318() - eye.field_1351, p.method_23321() - eye.field_1350);
            // The turn uses the entity's yaw; the game turns a living entity by its interpolated
            // body yaw, which can lag behind where it looks.
            poses.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180 - p.method_36454())));
            poses.method_22905(-0.9375f, -0.9375f, 0.9375f);
            poses.method_46416(0, -1.501f, 0);
            // Limb swing, limb distance and head yaw go in as 0; the game's living-entity renderer
            // passes the entity's interpolated limb motion and its head yaw relative to the body.
            MODEL.method_2819(p, 0, 0, age, 0, p.pitch());
            int light = class_761.method_23794(client.field_1687, class_2338.method_49638(p.method_33571()));
            renderer.get().render(stack, slot, MODEL, poses, buffers, light, p, 0, 0, partial, age, 0, p.pitch());
        });
    }

    private static String light(int packed) { return class_765.method_24186(packed) + "/" + class_765.method_24187(packed); }

    private static String pos(double x, double y, double z) { return "(" + num(x) + " " + num(y) + " " + num(z) + ")"; }

    /** At most three decimals, no trailing zeros. */
    static String num(double d) {
        String s = String.format("%.3f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }
}

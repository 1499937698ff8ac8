// Stand-in for Minecraft's VertexConsumerProvider (class_4597), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Buffers per layer; a draw (method_22994) moves a layer's vertices into the drawn list, which can be printed. */
    class class_4598 implements class_4597 {
        public static final class Vertex {
            public final float x, y, z;
            public final Vector3f origin; // where the pose it came with puts its own origin (one per placed mesh)
            public int color = 0xFFFFFFFF, light;

            Vertex(float x, float y, float z, Vector3f origin) { this.x = x; this.y = y; this.z = z; this.origin = origin; }

            @Override public String toString() {
                return String.format("(%.3f %.3f %.3f #%08X light %d/%d)", x, y, z, color, class_765.method_24186(light), class_765.method_24187(light));
            }
        }

        public record Batch(class_1921 layer, List<Vertex> vertices) {
            @Override public String toString() {
                int per = layer.mode.vertices;
                StringBuilder b = new StringBuilder(layer + ": " + vertices.size() / per + " primitives");
                for (int i = 0; i + per <= vertices.size(); i += per) b.append("\n  ").append(vertices.subList(i, i + per));
                return b.toString();
            }
        }

        private final Map<class_1921, List<Vertex>> pending = new LinkedHashMap<>();
        public final List<Batch> drawn = new ArrayList<>();

        @Override public class_4588 getBuffer(class_1921 layer) {
            List<Vertex> out = pending.computeIfAbsent(layer, l -> new ArrayList<>());
            return new class_4588() {
                private Vertex last() {
                    if (out.isEmpty()) throw new IllegalStateException("No vertex started");
                    return out.get(out.size() - 1);
                }

                @Override public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
                    Vector3f p = pose.transformPosition(new Vector3f(x, y, z));
                    out.add(new Vertex(p.x, p.y, p.z, pose.transformPosition(new Vector3f())));
                    return this;
                }

                @Override public class_4588 method_1336(int r, int g, int b, int a) {
                    last().color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
                    return this;
                }

                @Override public class_4588 method_60803(int light) { last().light = light; return this; }
            };
        }

        /**
         * Unlike the game, which renders the layer's buffered vertices, this stub only moves them
         * into drawn as one batch, and a layer with no pending or no started vertices adds
         * nothing.
         */
        public void method_22994(class_1921 layer) {
            List<Vertex> v = pending.remove(layer);
            if (v != null && !v.isEmpty()) drawn.add(new Batch(layer, List.copyOf(v)));
        }

        /** Draws every layer with pending vertices. */
        public void draw() { List.copyOf(pending.keySet()).forEach(this::method_22994); }
    }
}

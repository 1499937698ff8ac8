/*
 * Draws each visible track as a footprint mesh laid on the blocks under it, then the focused
 * trail's scent as specks, all into one buffer that is flushed at the end. render works out an
 * alpha for each mark and passes it to draw. draw takes a face mesh from an access-ordered cache,
 * building one when missing. drawFaces clips that mesh to each block column whose top matches the
 * print's height. snapshot must refresh the overlap links and partner tracks that draw reads, and
 * invalidate makes the next render clear the mesh cache. Surface lookups are memoised per frame in
 * one map shared by prints and scent.
 */
package dev.selmetra.game.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.FootprintMerge;
import dev.selmetra.common.FootprintMesh;
import dev.selmetra.common.ScentLine;
import dev.selmetra.common.SurfacePolicy;
import dev.selmetra.common.Track;
import dev.selmetra.common.TrailReading;
import dev.selmetra.game.SurfaceRules;
import dev.selmetra.vlib.client.WorldFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws tracks as footprint meshes clipped to the block surfaces beneath them,
 * and the focused trail's scent as drifting specks.
 */
public final class TrackRenderer {

    /**
     * Holds only static members and is never instantiated.
     */
    private TrackRenderer() {
    }

    /**
     * top is the world height of the block's top face, color an RGB value and light a packed light
     * value; valid is false when the chunk isn't available, the block isn't allowed or its shape
     * is empty, and such columns draw nothing.
     */
    private record Surface(double top, int color, int light, boolean valid) {
    }

    /** One block column's bounds relative to the track, with its surface. */
    private record Tile(double x1, double z1, double x2, double z2, Surface surface) {
    }

    /** What a print looks like includes its partners, so they are all inside the
     *  key: whatever the snapshot changes rebuilds the mesh instead of patching it. */
    private record Geometry(long id, int variation, boolean fragmented, double size,
                            double strength, List<FootprintMerge.Link> links) {
    }

    /**
     * Scales every print's alpha, so a print with all other factors at 1 gets 255 * 0.7 = 178.
     */
    private static final double FAINT = 0.7;
    /**
     * Greatest alpha of a scent speck before the speck's own alpha scales it.
     */
    private static final int SCENT_ALPHA = 140;
    /** Most print meshes kept, least-recently-drawn dropped first. */
    private static final int GEOMETRY_LIMIT = 1024;
    /**
     * The third constructor argument makes the map access-ordered, so each get moves an entry to
     * the end and removeEldestEntry drops the least recently used one once size passes 1024.
     */
    private static final Map<Geometry, List<FootprintMerge.Face>> GEOMETRY =
            new LinkedHashMap<>(GEOMETRY_LIMIT, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Geometry, List<FootprintMerge.Face>> eldest) {
                    return size() > GEOMETRY_LIMIT;
                }
            };

    /** Overlap links between prints, rebuilt once per snapshot and keyed by track id. */
    private static final FootprintMerge.Pairs PAIRS = new FootprintMerge.Pairs();
    /**
     * Both maps are swapped whole by snapshot and reset rather than edited, and draw treats a
     * missing id as having no links.
     */
    private static Map<Long, List<FootprintMerge.Link>> links = Map.of();
    private static Map<Long, Track> partners = Map.of();
    /**
     * Volatile, so a flag set by invalidate is seen by the next read in render.
     */
    private static volatile boolean stale;

    /** Rebuilds the overlap links and keeps the tracks that take part in them. */
    static void snapshot(Collection<Track> tracks) {
        // Links are built at the drawn track size, because the size decides which prints overlap.
        links = PAIRS.build(tracks, SelmetraClient.look().trackSize());
        Map<Long, Track> byId = new HashMap<>();
        for (Track track : tracks) {
            // Only tracks that take part in some link are kept, since draw looks partners up only
            // through links.
            if (links.containsKey(track.id())) {
                byId.put(track.id(), track);
            }
        }
        partners = byId;
    }

    private static final ScentClearance CLEARANCE = new ScentClearance();
    /**
     * Counts client ticks for CLEARANCE.clear; it is not cleared by reset.
     */
    private static long clientTicks;

    static void tick() {
        clientTicks++;
    }

    /** Drops every session-bound cache. */
    static void reset() {
        PAIRS.clear();
        links = Map.of();
        partners = Map.of();
        GEOMETRY.clear();
        CLEARANCE.reset();
    }

    /** Asks for the print meshes to be rebuilt on the next frame. */
    public static void invalidate() {
        stale = true;
    }

    static void render(WorldFrame frame) {
        // The flag is consumed before the allowed check, so a stale cache is dropped even on
        // frames that draw nothing.
        if (stale) {
            stale = false;
            GEOMETRY.clear();
        }
        if (!SelmetraClient.allowed()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Time in ticks plus the partial tick, so fades move smoothly between ticks.
        double now = SelmetraClient.now() + frame.partialTick();
        var marks = SelmetraClient.visible(now);
        if (marks.isEmpty()) {
            return;
        }

        Matrix4f pose = frame.poseStack().method_23760().method_23761();
        class_243 camera = frame.camera().method_19326();
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        class_1921 type = SelmetraClientPlatform.get().printsRenderType();
        class_4588 out = buffers.getBuffer(type);

        ClientLook look = SelmetraClient.look();
        double distance = Math.min(SelmetraClient.range, look.drawDistance());
        Map<class_2338, Surface> surfaces = new HashMap<>();
        // A one-element array lets every draw call decrement one shared counter; once it drops
        // below zero, the remaining cells of this frame are skipped.
        int[] tileBudget = {4096}; // grid cells per frame, across all prints
        boolean reading = SelmetraClient.reading();

        Track focused = SelmetraClient.focused(marks);
        for (var mark : marks) {
            Track t = mark.track;
            double dist = Math.sqrt(t.distanceSquared(
                    mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()));
            // Fades prints over the last 3 blocks before the draw distance: with distance 32 and
            // dist 30.5, edge is 1.5 / 3 = 0.5, and it is 0 at or past 32.
            double edge = Math.clamp((distance - dist) / 3.0, 0, 1);
            // Prints on the followed trail ink stronger.
            double recognition = reading ? 1.25 : 1.0;
            if (focused != null && TrailReading.sameTrail(focused, t)) {
                recognition *= 1.15;
            }
            // Without reading, a print is shown by its unaided fade.
            double fade = reading ? 1.0 : SelmetraClient.unaidedFade(t);
            // Light tracks draw at half strength.
            double light = t.light() ? 0.5 : 1.0;
            // Example: while reading and on the focused trail, opacity 1, look opacity 1, FAINT
            // 0.7, edge 1 and a heavy track give 0.7 * 1.25 * 1.15 = 1.006, capped at 1 for alpha
            // 255; without reading and with fade 1 it is 178.
            int alpha = (int) (255 * Math.min(1.0, mark.opacity(now) * look.opacity()
                    * FAINT * light * edge * recognition * fade));
            // Nearly invisible prints skip mesh building and do not spend the tile budget.
            if (alpha < 2) {
                continue;
            }
            // Place the print relative to the camera.
            Matrix4f local = new Matrix4f(pose).translate(
                    (float) (t.x() - camera.field_1352),
                    (float) (t.y() - camera.field_1351),
                    (float) (t.z() - camera.field_1350));
            draw(out, local, t, alpha, mark.wear(now), reading, surfaces, tileBudget, look);
        }

        if (focused != null) {
            // Specks go into the same buffer after the prints and reuse the surfaces found for
            // them.
            scent(out, pose, frame.camera(), focused, marks, now, surfaces, distance, look);
        }

        // Ends the batch for this render type so what was buffered this frame is drawn.
        buffers.method_22994(type);
    }

    private static void draw(class_4588 out, Matrix4f pose, Track t, int alpha, double wear,
                             boolean reading, Map<class_2338, Surface> cache, int[] budget, ClientLook look) {
        double visualSize = look.trackSize();
        double width = t.size() * visualSize;
        double length = t.length() * visualSize;
        double strength = look.indentStrength();
        // A print counts as fragmented once wear passes 0.16; its variation is the low four bits
        // of its id, one of 16 patterns that stays the same for each track.
        boolean fragmented = wear > 0.16;
        int variation = fragmented ? (int) (t.id() & 0xF) : 0;

        // Meshes are cached by everything they depend on, partner links included.
        List<FootprintMerge.Link> partnerLinks = links.getOrDefault(t.id(), List.of());
        // Size and strength are part of the key, so changing look settings builds new meshes, and
        // the old ones age out through the cache limit.
        Geometry key = new Geometry(t.id(), variation, fragmented, visualSize, strength,
                partnerLinks);
        List<FootprintMerge.Face> faces = GEOMETRY.get(key);
        if (faces == null) {
            List<FootprintMerge.Neighbour> neighbours = new ArrayList<>(partnerLinks.size());
            for (FootprintMerge.Link link : partnerLinks) {
                // A partner missing from the snapshot is left out of the neighbour list.
                Track partner = partners.get(link.partner());
                if (partner != null) {
                    neighbours.add(new FootprintMerge.Neighbour(partner, link.partnerWins()));
                }
            }
            faces = FootprintMerge.faces(t, visualSize, strength, variation, fragmented,
                    neighbours).faces();
            GEOMETRY.put(key, faces);
        }
        drawFaces(out, pose, t, alpha, wear, reading, cache, budget, width, length,
                FootprintMerge.toneStrength(t, strength), faces, look);
    }

    private static void drawFaces(class_4588 out, Matrix4f pose, Track t, int alpha, double wear,
                                  boolean reading, Map<class_2338, Surface> cache, int[] budget,
                                  double width, double length, double tones,
                                  List<FootprintMerge.Face> faces, ClientLook look) {
        // Half the print's diagonal bounds the block columns scanned; a non-finite radius or one
        // above 32 returns early, which keeps the scan within 65 by 65 columns.
        double radius = Math.hypot(width, length) / 2.0;
        if (!Double.isFinite(radius) || radius > 32 || faces.isEmpty()) {
            return;
        }
        // Reading tints prints in the colour for the track's kind.
        int tint = reading ? (look.color(t.kind()) & 0xFFFFFF) : -1;
        // The block just below the print: a print at y 64.012 gives floor(63.972) = 63.
        int y0 = (int) Math.floor(t.y() - 0.04);
        int minX = (int) Math.floor(t.x() - radius), maxX = (int) Math.floor(t.x() + radius);
        int minZ = (int) Math.floor(t.z() - radius), maxZ = (int) Math.floor(t.z() + radius);
        for (int fx = minX; fx <= maxX; fx++) {
            for (int fz = minZ; fz <= maxZ; fz++) {
                // The budget is spent before the surface check, so columns that are skipped still
                // count.
                if (--budget[0] < 0) {
                    return;
                }
                class_2338 at = new class_2338(fx, y0, fz);
                Surface col = cache.computeIfAbsent(at, TrackRenderer::surface);
                // The surface top plus 0.012 must lie within 0.03 of the print's y: a top of 64.0
                // accepts prints from y 63.982 to 64.042, so a print across a step draws only on
                // columns at its own level.
                if (!col.valid || Math.abs(col.top + 0.012 - t.y()) > 0.03) {
                    continue;
                }
                // Bounds are made relative to the track because the pose is already moved to the
                // track's position, matching the frame of the face points.
                Tile tile = new Tile(fx - t.x(), fz - t.z(), fx + 1 - t.x(), fz + 1 - t.z(), col);
                // The four tones are computed once per column and shared by every face clipped to
                // it.
                int floor = FootprintMerge.color(col.color, FootprintMesh.Tone.FLOOR,
                        tones, wear, tint);
                int shadow = FootprintMerge.color(col.color, FootprintMesh.Tone.SHADOW,
                        tones, wear, tint);
                int lit = FootprintMerge.color(col.color, FootprintMesh.Tone.LIGHT,
                        tones, wear, tint);
                int packed = FootprintMerge.color(col.color, FootprintMesh.Tone.PACKED,
                        tones, wear, tint);
                // A reading print stays legible in the dark instead of going black.
                int light = !reading ? col.light : glow(col.light, wear);
                for (FootprintMerge.Face face : faces) {
                    // A face without a cell uses the print's alpha; otherwise the cell's
                    // wear-based opacity scales it, e.g. 178 * 0.5 gives 89.
                    int cellAlpha = (int) (alpha * (face.cell() == null ? 1.0 : face.cell().opacity(wear)));
                    if (cellAlpha < 1) {
                        continue;
                    }
                    // Clipping each face to one column lets every piece take that block's colour
                    // and light.
                    List<FootprintMesh.Point> polygon = FootprintMesh.clip(face.points(),
                            tile.x1, tile.z1, tile.x2, tile.z2);
                    polygon(out, pose, polygon, switch (face.tone()) {
                        case FLOOR -> floor;
                        case SHADOW -> shadow;
                        case LIGHT -> lit;
                        case PACKED -> packed;
                    }, cellAlpha, light);
                }
            }
        }
    }

    private static Surface surface(class_2338 at) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        // Block coordinates shift right by 4 to give chunk coordinates; if the chunk lookup
        // returns null, no block state is read and the column is invalid.
        if (level.method_2935().method_2857(at.method_10263() >> 4, at.method_10260() >> 4,
                class_2806.field_12803, false) == null) {
            return new Surface(0, 0, 0, false);
        }
        class_2680 state = level.method_8320(at);
        // Without a surface policy no block carries prints.
        SurfacePolicy policy = SelmetraClient.surfacePolicy();
        // A null policy makes every block invalid.
        boolean valid = policy != null && SurfaceRules.allows(state, policy);
        class_265 shape = state.method_26218(level, at);
        if (!valid || shape.method_1110()) {
            return new Surface(0, 0, 0, false);
        }
        // A tint of -1 means the block has none, and its own colour is used instead.
        int tinted = mc.method_1505().method_1697(state, level, at, 0);
        int color = tinted != -1 ? tinted & 0xFFFFFF : state.method_26205(level, at).field_16011;
        // Light is sampled at the block above, where the print lies on the top face.
        return new Surface(at.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), color,
                class_761.method_23794(level, at.method_10084()), true);
    }

    /** Packed light with block light raised to a floor that falls from 0.9 to 0.3 of full as the print wears. */
    private static int glow(int packed, double wear) {
        // wear 0 gives 0.9, so block light 14 (13.5 rounded up); wear 1 gives 0.3, so 5 (4.5
        // rounded up); wear is clamped first.
        double level = 0.30 + 0.60 * (1.0 - Math.clamp(wear, 0.0, 1.0));
        // A brighter real block light is kept, and sky light passes through unchanged.
        int block = Math.max(class_765.method_24186(packed), (int) Math.round(level * 15));
        return class_765.method_23687(block, class_765.method_24187(packed));
    }

    /** Emits a clipped polygon as quads. */
    private static void polygon(class_4588 out, Matrix4f pose, List<FootprintMesh.Point> polygon,
                                int color, int alpha, int light) {
        // Clipping can leave fewer than three points, which fill nothing.
        if (polygon.size() < 3) {
            return;
        }
        // A four-point piece is already one quad and is sent as it is.
        if (polygon.size() == 4) {
            for (FootprintMesh.Point vertex : polygon) {
                vertex(out, pose, vertex, color, alpha, light);
            }
            return;
        }
        // Other polygons fan from the first point, each triangle sent as a quad
        // with its last point repeated.
        FootprintMesh.Point apex = polygon.getFirst();
        // A pentagon gives the triangles 0-1-2, 0-2-3 and 0-3-4, so three quads and twelve
        // vertices, while a triangle gives one quad.
        for (int c = 1; c < polygon.size() - 1; c++) {
            vertex(out, pose, apex, color, alpha, light);
            vertex(out, pose, polygon.get(c), color, alpha, light);
            vertex(out, pose, polygon.get(c + 1), color, alpha, light);
            vertex(out, pose, polygon.get(c + 1), color, alpha, light);
        }
    }

    private static void vertex(class_4588 out, Matrix4f pose, FootprintMesh.Point p,
                               int color, int alpha, int light) {
        // Colour is split into channels: 0x80C040 gives 128, 192 and 64.
        out.method_22918(pose, (float) p.x(), (float) p.y(), (float) p.z())
                .method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, alpha)
                .method_60803(light);
    }

    /** Moves a colour channel 40% of the way towards white. */
    private static int lift(int channel) {
        // 100 becomes 100 + round(62) = 162, and 255 stays 255.
        return channel + (int) Math.round((255 - channel) * 0.4);
    }

    /**
     * Draws the focused trail's scent as camera-facing specks in a lightened
     * colour of its kind.
     */
    private static void scent(class_4588 out, Matrix4f pose, class_4184 view, Track focused,
                              List<SelmetraClient.Mark> marks, double now,
                              Map<class_2338, Surface> surfaces, double distance, ClientLook settings) {
        class_243 camera = view.method_19326();
        Vector3f look = view.method_19335();
        Vector3f up = view.method_19336();
        // The cross product of look and up gives a sideways axis; together with up it spans a
        // square that faces the camera.
        double rx = look.y() * up.z() - look.z() * up.y();
        double ry = look.z() * up.x() - look.x() * up.z();
        double rz = look.x() * up.y() - look.y() * up.x();

        // Keying by id keeps one mark per track, and removed marks are left out.
        Map<Long, SelmetraClient.Mark> trail = new HashMap<>();
        for (var mark : marks) {
            if (!mark.removed && TrailReading.sameTrail(focused, mark.track)) {
                trail.put(mark.track.id(), mark);
            }
        }
        if (trail.isEmpty()) {
            return;
        }
        // Each track's scent strength comes from its mark's opacity now and its age in ticks.
        List<ScentLine.Step> steps = ScentLine.steps(
                trail.values().stream().map(m -> m.track).toList(),
                t -> ScentLine.strength(trail.get(t.id()).opacity(now), SelmetraClient.ageTicks(t)));
        // Steps are indexed by step number so linked can find the neighbouring step.
        Map<Long, ScentLine.Step> byStep = new HashMap<>();
        for (ScentLine.Step step : steps) {
            byStep.put(step.step(), step);
        }

        class_310 mc = class_310.method_1551();
        int tint = settings.color(focused.kind());
        int color = lift(tint >> 16 & 0xFF) << 16 | lift(tint >> 8 & 0xFF) << 8 | lift(tint & 0xFF);
        double seconds = now / 20.0;
        for (ScentLine.Step step : steps.reversed()) {
            ScentLine.Path path = ScentLine.path(step, ScentLine.linked(step, byStep));
            if (path == null) {
                continue;
            }
            double reach = Math.sqrt(mc.field_1724.method_5649(step.x(), step.y(), step.z()));
            // Uses the same 3-block edge fade as prints, measured from the player to the step.
            double strength = step.strength() * settings.opacity() * Math.clamp((distance - reach) / 3.0, 0, 1);
            if (strength <= 0) {
                continue;
            }
            // Clearance may hand back a changed path or null, and a null path draws nothing for
            // this step.
            path = CLEARANCE.clear(mc.field_1687, clientTicks, step.step(), path);
            if (path == null) {
                continue;
            }
            // The block just below the step is found through the frame's shared surface cache.
            Surface ground = surfaces.computeIfAbsent(
                    class_2338.method_49637(step.x(), step.y() - 0.04, step.z()), TrackRenderer::surface);
            // Sky light comes from the ground's packed light when it is valid, otherwise from the
            // step's own position.
            int sky = class_765.method_24187(ground.valid ? ground.light
                    : class_761.method_23794(mc.field_1687,
                            class_2338.method_49637(step.x(), step.y(), step.z())));
            int light = class_765.method_23687(15, sky); // full block light keeps specks bright
            // Strength is capped at 1 before the specks are generated.
            for (ScentLine.Speck speck : ScentLine.specks(path, step.step(), seconds, Math.min(1.0, strength))) {
                int alpha = (int) (SCENT_ALPHA * speck.alpha());
                if (alpha < 2) {
                    continue;
                }
                double cx = speck.x() - camera.field_1352;
                double cy = speck.y() - camera.field_1351;
                double cz = speck.z() - camera.field_1350;
                double h = speck.half();
                // Corners run centre − r·h − u·h, + r·h − u·h, + r·h + u·h, − r·h + u·h, giving a
                // square of side 2h in the camera's view plane.
                vertex(out, pose, new FootprintMesh.Point(cx - rx * h - up.x() * h, cy - ry * h - up.y() * h, cz - rz * h - up.z() * h), color, alpha, light);
                vertex(out, pose, new FootprintMesh.Point(cx + rx * h - up.x() * h, cy + ry * h - up.y() * h, cz + rz * h - up.z() * h), color, alpha, light);
                vertex(out, pose, new FootprintMesh.Point(cx + rx * h + up.x() * h, cy + ry * h + up.y() * h, cz + rz * h + up.z() * h), color, alpha, light);
                vertex(out, pose, new FootprintMesh.Point(cx - rx * h + up.x() * h, cy - ry * h + up.y() * h, cz - rz * h + up.z() * h), color, alpha, light);
            }
        }
    }
}

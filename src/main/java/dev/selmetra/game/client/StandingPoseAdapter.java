/*
 * Builds a standing pose for an entity model and collects, from a walk over the model's cubes,
 * eight transformed corners per visible limb cube. Limb parts are picked by model type or by four
 * leg names. If none are found, every visible cube qualifies. Each result entry holds the cube's
 * part path and its vertices.
 */
package dev.selmetra.game.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_596;
import net.minecraft.class_611;
import net.minecraft.class_630;

import org.joml.Vector3f;

/**
 * Poses a model as its entity standing still and returns the corner vertices of its visible limb cubes,
 * or of every visible cube when the model has no known limbs.
 */
public final class StandingPoseAdapter {
    private StandingPoseAdapter() {}

    public static <T extends class_1309> List<Object> extract(class_630 root, class_583<T> model, T entity) {
        root.method_32088().forEach(class_630::method_41923);
        model.field_3448 = false;
        model.field_3449 = false;
        model.field_3447 = 0f;
        model.method_2816(entity, 0, 0, 0);
        model.method_2819(entity, 0, 0, entity.field_6012, 0, 0);
        // This model type is drawn shrunk and raised.
        var pose = new class_4587();
        // The matrix is scaled by 0.6 and moved up 1 before the walk, so every corner of this
        // model type includes that transform.
        if (model instanceof class_596) {
            pose.method_22905(0.6f, 0.6f, 0.6f);
            pose.method_46416(0, 1, 0);
        }
        // Parts are matched by identity, not by equals.
        var limbs = Collections.newSetFromMap(new IdentityHashMap<class_630, Boolean>());
        if (model instanceof class_572<?> humanoid) {
            limbs.add(humanoid.field_3397);
            limbs.add(humanoid.field_3392);
        } else if (model instanceof class_596) {
            for (var name : List.of("left_hind_foot", "right_hind_foot", "left_front_leg", "right_front_leg"))
                limbs.add(root.method_32086(name));
        } else if (model instanceof class_611) {
            for (var side : List.of("left", "right"))
                for (var row : List.of("front", "middle_front", "middle_hind", "hind"))
                    limbs.add(root.method_32086(side + "_" + row + "_leg"));
        } else if (root.method_41919("left_front_leg") && root.method_41919("right_front_leg")
                && root.method_41919("left_hind_leg") && root.method_41919("right_hind_leg")) {
            // Any other model with the four conventionally named legs.
            for (var name : List.of("left_front_leg", "right_front_leg", "left_hind_leg", "right_hind_leg"))
                limbs.add(root.method_32086(name));
        }
        var cubes = new ArrayList<Object>();
        root.method_35745(pose, (stack, path, index, cube) -> {
            var part = root;
            // An empty limb set makes every cube count, so unknown models yield all their visible
            // cubes.
            boolean inLimb = limbs.isEmpty() || limbs.contains(part);
            if (!part.field_3665) return;
            // Walks the path from the root to the cube's part. A limb anywhere on the way marks
            // the cube, so children of a leg count too. A part with field_3665 false on the way
            // drops the cube.
            for (var segment : path.split("/"))
                if (!segment.isEmpty()) {
                    part = part.method_32086(segment);
                    inLimb |= limbs.contains(part);
                    if (!part.field_3665) return;
                }
            if (part.field_38456 || !inLimb) return;
            var vertices = new ArrayList<Object>();
            // Bit 0 of corner picks the x bound, bit 1 the y bound and bit 2 the z bound, so
            // corner 5 (binary 101) takes the second x, the first y and the second z. Division by
            // 16 scales model units down to blocks.
            for (int corner = 0; corner < 8; corner++) {
                var p = new Vector3f((corner & 1) == 0 ? cube.field_3645 : cube.field_3648,
                        (corner & 2) == 0 ? cube.field_3644 : cube.field_3647, (corner & 4) == 0 ? cube.field_3643 : cube.field_3646).div(16);
                stack.method_23761().transformPosition(p);
                // Output y is mirrored about 1.5 and z is negated, so a transformed y of 0 becomes
                // 1.5.
                vertices.add(List.<Object>of((double) p.x, 1.5 - p.y, -(double) p.z));
            }
            cubes.add(Map.of("part", path, "vertices", vertices));
        });
        // The returned list is an unmodifiable copy.
        return List.copyOf(cubes);
    }
}

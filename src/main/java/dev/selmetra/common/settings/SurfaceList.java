package dev.selmetra.common.settings;

import dev.selmetra.common.SelmetraSettings;
import dev.selmetra.common.SurfacePolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * What it takes to add a surface to the list - the ONE rule, shared by every way of getting a block
 * onto it.
 */
public final class SurfaceList {
    private SurfaceList() {}

    /** The result of asking whether one more may be added. */
    public enum Add { OK, NOT_AN_ID, ALREADY_LISTED, FULL }

    /** The check, reusable by anything that reports WHY before the caller commits. */
    public static Add check(List<String> list, String id) {
        // Checks run in this order, so a duplicate in a full list reports ALREADY_LISTED, not
        // FULL.
        if (!SelmetraSettings.blockId(id)) return Add.NOT_AN_ID;
        if (list.contains(id)) return Add.ALREADY_LISTED;
        // The list holds at most 1024 surfaces.
        if (list.size() >= SurfacePolicy.MAX_SURFACES) return Add.FULL;
        return Add.OK;
    }

    /** {@code list} with {@code id} appended when it may be, or unchanged when it may not. */
    public static List<String> add(List<String> list, String id) {
        // When refused, the same list instance is returned.
        if (check(list, id) != Add.OK) return list;
        ArrayList<String> added = new ArrayList<>(list);
        added.add(id);
        return List.copyOf(added);
    }

    /** {@code list} without {@code id}. Removal needs no rule. */
    public static List<String> remove(List<String> list, String id) {
        ArrayList<String> removed = new ArrayList<>(list);
        // Every copy is removed. An id not present gives an equal copy.
        removed.removeIf(id::equals);
        return List.copyOf(removed);
    }
}

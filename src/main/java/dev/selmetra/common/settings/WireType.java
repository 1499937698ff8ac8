package dev.selmetra.common.settings;

import dev.selmetra.vlib.core.SettingType;
import dev.selmetra.vlib.core.SettingTypes;

/**
 * The five value types the settings wire understands, with the protocol's type tags.
 *
 * <p>Order is frozen: a tag is the type's position on the wire, so reordering would change what
 * every old peer reads.</p>
 */
public enum WireType {
    BOOL, INT, DOUBLE, TEXT, LIST;

    /** The longest name the wire carries. */
    public static final int MAX_NAME_LENGTH = 64;

    /** The longest free text a value may be. */
    public static final int MAX_TEXT_LENGTH = 256;

    /** The type's tag. */
    public int tag() {
        // Tags run BOOL=0 to LIST=4. New types may only be added at the end.
        return ordinal();
    }

    /** The type carrying {@code tag}, or {@code null} for a tag no type has. */
    public static WireType ofTag(int tag) {
        // Unknown tags, negatives included, give null rather than throwing.
        return tag >= 0 && tag < values().length ? values()[tag] : null;
    }

    /**
     * The wire type a schema type lowers to.
     *
     * @throws IllegalArgumentException for a type outside the five
     */
    public static WireType of(SettingType type) {
        if (type instanceof SettingTypes.Bool) return BOOL;
        if (type instanceof SettingTypes.IntRange) return INT;
        if (type instanceof SettingTypes.DoubleRange) return DOUBLE;
        // Choice and Text share the TEXT tag, so the tag alone cannot tell them apart.
        if (type instanceof SettingTypes.Choice || type instanceof SettingTypes.Text) return TEXT;
        if (type instanceof SettingTypes.ListOf) return LIST;
        throw new IllegalArgumentException("No wire form for " + type);
    }
}

package dev.selmetra.vlib.core;

import java.util.List;

/** How one setting's stored value is checked, corrected and read; {@link SettingTypes} holds the kinds. */
public interface SettingType {

    /** Whether {@code stored}, as read from a file, is acceptable as it is. */
    boolean valid(Object stored);

    /** The value to keep in place of an invalid {@code stored} one. */
    Object corrected(Object stored, Object defaultValue);

    /** Whether {@code defaultValue} may serve as a default (or a value written in code). */
    default boolean validDefault(Object defaultValue) {
        return valid(defaultValue);
    }

    /** The runtime form of a stored value. */
    Object read(Object stored);

    /** Lines added to the entry's comment in the file, such as its range. */
    default List<String> commentLines(Object defaultValue) {
        return List.of();
    }
}

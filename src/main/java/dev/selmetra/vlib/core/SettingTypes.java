package dev.selmetra.vlib.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The shapes a setting value can take, for {@link SettingsSchema.Entry}s to use.
 *
 * <p>Each type checks a stored value, decides what an invalid stored value is corrected to, and
 * reads the stored value back into the runtime one.
 */
public final class SettingTypes {

    private SettingTypes() {}

    /** A boolean. */
    public static Bool bool() {
        return Bool.INSTANCE;
    }

    /** An integer in an inclusive range. Either bound can be MAX/MIN for an open-ended range. */
    public static IntRange integer(int min, int max) {
        return new IntRange(min, max);
    }

    /** A double in an inclusive range. */
    public static DoubleRange decimal(double min, double max) {
        return new DoubleRange(min, max);
    }

    /** One of a fixed set of names, matched ignoring case. */
    public static Choice choice(List<String> names) {
        return new Choice(names);
    }

    /** A string passing {@code accept}. */
    public static Text text(Predicate<String> accept) {
        return new Text(accept);
    }

    /** A list where every element passes {@code element}, and it may be empty. */
    public static ListOf listAllowEmpty(Predicate<Object> element) {
        return new ListOf(element, 0, Integer.MAX_VALUE);
    }

    /** A list where every element passes {@code element}, and it is not allowed to be empty. */
    public static ListOf list(Predicate<Object> element) {
        return new ListOf(element, 1, Integer.MAX_VALUE);
    }

    /** A list where every element passes {@code element}, and number of elements is between {@code minSize} and {@code maxSize}, inclusive */
    public static ListOf list(Predicate<Object> element, int minSize, int maxSize) {
        return new ListOf(element, minSize, maxSize);
    }

    /** See {@link #bool()}. */
    public record Bool() implements SettingType {
        private static final Bool INSTANCE = new Bool();

        @Override public boolean valid(Object stored) {
            // Strings in any case are accepted too, so a hand-edited "TRUE" stays valid; read
            // turns them into a Boolean.
            return stored instanceof Boolean || stored instanceof String s
                    && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"));
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            return defaultValue;
        }

        @Override public boolean validDefault(Object defaultValue) {
            // The default must be a real Boolean, not a string.
            return defaultValue instanceof Boolean;
        }

        @Override public Object read(Object stored) {
            // Any string other than a case-insensitive "true" reads as false, but valid lets
            // through only "true" and "false".
            return stored instanceof String s ? Boolean.valueOf(s.equalsIgnoreCase("true")) : stored;
        }
    }

    /** See {@link #integer(int, int)}. */
    public record IntRange(int min, int max) implements SettingType {
        public IntRange {
            if (min > max) throw new IllegalArgumentException("Range min " + min + " is above max " + max);
        }

        @Override public boolean valid(Object stored) {
            // Compared as doubles, so 2.5 in range 0 ~ 5 is valid and read truncates it to 2. NaN
            // fails both comparisons, so it is invalid.
            return stored instanceof Number n && min <= n.doubleValue() && n.doubleValue() <= max;
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            // For an invalid value that is a number but not NaN, the value lies outside the range
            // and is clamped to the nearer bound. For range 0 ~ 10, 12 becomes 10 and -3 becomes
            // 0.
            if (!(stored instanceof Number n) || Double.isNaN(n.doubleValue())) return defaultValue;
            return n.doubleValue() < min ? min : max;
        }

        @Override public boolean validDefault(Object defaultValue) {
            // Only an Integer is accepted, so a Long or Double default is refused even when it
            // lies in range.
            return defaultValue instanceof Integer && valid(defaultValue);
        }

        @Override public Object read(Object stored) {
            return ((Number) stored).intValue();
        }

        @Override public List<String> commentLines(Object defaultValue) {
            // An open bound prints as "> min" or "< max". When both bounds are open, the max check
            // wins. For example, integer(0, Integer.MAX_VALUE) gives "Range: > 0".
            String range = max == Integer.MAX_VALUE ? "> " + min : min == Integer.MIN_VALUE ? "< " + max : min + " ~ " + max;
            return List.of(" Default: " + defaultValue, " Range: " + range);
        }
    }

    /** See {@link #decimal(double, double)}. */
    public record DoubleRange(double min, double max) implements SettingType {
        public DoubleRange {
            // Written negated so a NaN bound, which makes every comparison false, is refused too.
            if (!(min <= max)) throw new IllegalArgumentException("Range min " + min + " is above max " + max);
        }

        @Override public boolean valid(Object stored) {
            return stored instanceof Number n && min <= n.doubleValue() && n.doubleValue() <= max;
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            // Infinities are clamped like any other out-of-range number; only NaN falls back to
            // the default.
            if (!(stored instanceof Number n) || Double.isNaN(n.doubleValue())) return defaultValue;
            return n.doubleValue() < min ? min : max;
        }

        @Override public boolean validDefault(Object defaultValue) {
            // Only a Double is accepted, so a default of 1 is refused and 1.0 is needed.
            return defaultValue instanceof Double && valid(defaultValue);
        }

        @Override public Object read(Object stored) {
            return ((Number) stored).doubleValue();
        }

        @Override public List<String> commentLines(Object defaultValue) {
            return List.of(" Default: " + defaultValue, " Range: " + min + " ~ " + max);
        }
    }

    /** See {@link #choice(List)}. */
    public record Choice(List<String> names) implements SettingType {
        public Choice {
            // Copied so later changes to the caller's list do not reach the choice. List.copyOf
            // also refuses null names.
            names = List.copyOf(names);
            if (names.isEmpty()) throw new IllegalArgumentException("A choice needs at least one name");
            ArrayList<String> seen = new ArrayList<>();
            for (String name : names) {
                // Folded with Locale.ROOT so the duplicate check does not depend on the default
                // locale. For example, "Fast" and "FAST" together are refused.
                String folded = name.toUpperCase(Locale.ROOT);
                if (seen.contains(folded)) throw new IllegalArgumentException("Choice names differ only in case: " + names);
                seen.add(folded);
            }
        }

        @Override public boolean valid(Object stored) {
            return stored instanceof String s && name(s) != null;
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            return defaultValue;
        }

        @Override public boolean validDefault(Object defaultValue) {
            // The default must use the declared spelling exactly, unlike stored values.
            return names.contains(defaultValue);
        }

        @Override public Object read(Object stored) {
            // Returns the declared spelling, so "fast" reads as "Fast" when "Fast" is declared.
            return name((String) stored);
        }

        @Override public List<String> commentLines(Object defaultValue) {
            return List.of("Allowed Values: " + String.join(", ", names));
        }

        /** The declared spelling of {@code text}, or {@code null} when it is not a choice. */
        public String name(String text) {
            // The first case-insensitive match wins; the constructor ensures there is at most one.
            for (String name : names) if (name.equalsIgnoreCase(text)) return name;
            return null;
        }
    }

    /** See {@link #text(Predicate)}. */
    public record Text(Predicate<String> accept) implements SettingType {
        public Text {
            Objects.requireNonNull(accept, "accept");
        }

        @Override public boolean valid(Object stored) {
            return stored instanceof String s && accept.test(s);
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            return defaultValue;
        }

        @Override public Object read(Object stored) {
            return stored;
        }
    }

    /** See {@link #list(Predicate, int, int)}, {@link #list(Predicate)}, and {@link #listAllowEmpty(Predicate)}. */
    public record ListOf(Predicate<Object> element, int minSize, int maxSize) implements SettingType {
        public ListOf {
            Objects.requireNonNull(element, "element");
            // Sizes must satisfy 0 <= minSize <= maxSize.
            if (minSize < 0 || minSize > maxSize) throw new IllegalArgumentException("Bad list size range " + minSize + " ~ " + maxSize);
        }

        @Override public boolean valid(Object stored) {
            return stored instanceof List<?> list && list.stream().allMatch(element);
        }

        @Override public Object corrected(Object stored, Object defaultValue) {
            // A list whose size falls outside minSize ~ maxSize is replaced by the default
            // outright.
            if (!(stored instanceof List<?> list) || list.size() < minSize || list.size() > maxSize) return defaultValue;
            ArrayList<Object> kept = new ArrayList<>();
            // Elements failing the predicate are dropped and the rest keep their order. With an
            // integer predicate, [1, "x", 2] becomes [1, 2].
            for (Object item : list) if (element.test(item)) kept.add(item);
            // If no element survives, the default is used instead of an empty list.
            return kept.isEmpty() ? defaultValue : List.copyOf(kept);
        }

        @SuppressWarnings("unchecked")
        @Override public Object read(Object stored) {
            // Returns an unmodifiable copy; List.copyOf throws on null elements.
            return List.copyOf((List<Object>) stored);
        }
    }
}

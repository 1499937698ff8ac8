// Stand-in for Minecraft's MutableText (class_5250), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A literal or translatable text with formatting and appended siblings. */
public class class_5250 implements class_2561 {
    /** Translations (key to pattern with %s / %1$s), filled by whoever loads a language file. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    public final String literal, key;
    public final Object[] args;
    public final List<class_124> formatting = new ArrayList<>();
    public final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    static class_5250 copyOf(class_2561 text) {
        if (!(text instanceof class_5250 t)) return new class_5250(text.getString(), null, new Object[0]);
        class_5250 copy = new class_5250(t.literal, t.key, t.args.clone());
        copy.formatting.addAll(t.formatting);
        copy.siblings.addAll(t.siblings);
        return copy;
    }

    /**
     * Each call appends to the list, and color() takes the last colour in it, whereas the game
     * merges the format into the text's style.
     */
    public class_5250 method_27692(class_124 format) { formatting.add(format); return this; } // formatted
    public class_5250 append(class_2561 sibling) { siblings.add(sibling); return this; }

    /** The colour of the last colour formatting, or -1. */
    public int color() {
        int c = -1;
        for (class_124 f : formatting) if (f.color >= 0) c = f.color;
        return c;
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        for (class_2561 s : siblings) out.append(s.getString());
        return out.toString();
    }

    private String translate() {
        String pattern = LANGUAGE.getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            int end = i + 1, index = -1;
            if (Character.isDigit(pattern.charAt(end))) {
                int d = end;
                while (d < pattern.length() && Character.isDigit(pattern.charAt(d))) d++;
                if (d + 1 < pattern.length() && pattern.charAt(d) == '$' && pattern.charAt(d + 1) == 's') {
                    index = Integer.parseInt(pattern.substring(end, d)) - 1;
                    end = d + 1;
                }
            }
            char kind = pattern.charAt(end);
            if (kind == '%') { out.append('%'); i = end; continue; }
            if (kind != 's') { out.append(c); continue; }
            int at = index >= 0 ? index : next++;
            Object arg = at < args.length ? args[at] : "";
            out.append(arg instanceof class_2561 t ? t.getString() : String.valueOf(arg));
            i = end;
        }
        return out.toString();
    }

    @Override public String toString() { return getString(); }
}

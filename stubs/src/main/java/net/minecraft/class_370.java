// Stand-in for Minecraft's SystemToast (class_370), so the mod can build and run without the game.
package net.minecraft;

public class class_370 {
    public final class_9037 type;
    public class_2561 title, description;
    /** How many times it was shown; showing it again restarts it. */
    public int shows = 1;

    class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type; this.title = title; this.description = description;
    }

    /** Shows a toast of this type, or replaces the text of the one of this type already shown. */
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        for (class_370 t : manager.toasts) {
            if (t.type == type) {
                t.title = title;
                t.description = description;
                t.shows++;
                return;
            }
        }
        manager.toasts.add(new class_370(type, title, description));
    }

    @Override public String toString() {
        return "toast \"" + class_327.string(title) + "\"" + (description == null ? "" : " \"" + class_327.string(description) + "\"");
    }

    /** A toast kind; toasts of one instance replace each other. */
    public static class class_9037 {
        public final long displayDuration;

        public class_9037(long displayDuration) { this.displayDuration = displayDuration; }
    }
}

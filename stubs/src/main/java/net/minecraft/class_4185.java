// Stand-in for Minecraft's ButtonWidget (class_4185), so the mod can build and run without the game.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_4264 {
    protected static final class_7841 field_40754 = Supplier::get;
    protected final class_4241 pressAction;
    protected final class_7841 narration;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.pressAction = onPress;
        this.narration = narration;
    }

    @Override public void onPress() { pressAction.onPress(this); }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    public interface class_4241 { void onPress(class_4185 button); }

    public interface class_7841 { class_2561 narrate(Supplier<class_2561> message); }

    /** Builder: 150x20 at 0,0 unless told otherwise. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int width = 150;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        public class_7840 method_46432(int width) { this.width = width; return this; }

        /**
         * The button always starts at 0,0 with height 20, whereas the game's builder can also set
         * its position, height and tooltip.
         */
        public class_4185 method_46431() { return new class_4185(0, 0, width, 20, message, onPress, field_40754); }
    }
}

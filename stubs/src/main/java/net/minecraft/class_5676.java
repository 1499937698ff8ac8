// Stand-in for Minecraft's CyclingButtonWidget (class_5676), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/** A button that steps through a list of values on each press, showing "label: value". */
public class class_5676<T> extends class_4264 {
    private final class_2561 option;
    private final List<T> values;
    private final Function<T, class_2561> valueText;
    private final class_5679<T> callback;
    private int index;

    class_5676(int x, int y, int w, int h, class_2561 option, List<T> values, T initial,
               Function<T, class_2561> valueText, class_5679<T> callback) {
        super(x, y, w, h, option);
        this.option = option; this.values = values; this.valueText = valueText; this.callback = callback;
        index = Math.max(0, values.indexOf(initial));
        showValue();
    }

    public T getValue() { return values.get(index); }

    private void showValue() { method_25355(class_5244.method_32700(option, valueText.apply(getValue()))); }

    /**
     * This always steps forward, wrapping to the first value after the last, whereas the game's
     * button steps backward when Shift is held.
     */
    @Override public void onPress() {
        index = (index + 1) % values.size();
        showValue();
        callback.onValueChange(this, getValue());
    }

    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<Boolean>(b -> class_2561.method_43471(b ? "options.on" : "options.off"))
                .method_32620(List.of(true, false)).method_32619(initial);
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueText) { return new class_5677<>(valueText); }

    public static class class_5677<T> {
        private final Function<T, class_2561> valueText;
        private List<T> values = List.of();
        private T initial;

        class_5677(Function<T, class_2561> valueText) { this.valueText = valueText; }

        public class_5677<T> method_32620(Collection<T> values) { this.values = new ArrayList<>(values); return this; }

        public class_5677<T> method_32619(T initial) { this.initial = initial; return this; }

        public class_5676<T> method_32617(int x, int y, int w, int h, class_2561 option, class_5679<T> callback) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycling button");
            return new class_5676<>(x, y, w, h, option, values, initial, valueText, callback);
        }
    }

    public interface class_5679<T> { void onValueChange(class_5676<T> button, T value); }
}

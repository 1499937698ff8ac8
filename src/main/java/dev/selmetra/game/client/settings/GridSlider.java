package dev.selmetra.game.client.settings;

import dev.selmetra.common.settings.SliderGrid;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_357;
import net.minecraft.class_5244;

/**
 * A slider that can only rest on the points its {@link SliderGrid}
 * allows. Each move is offered to {@code change} first; a refused move
 * leaves the slider where it was.
 */
final class GridSlider extends class_357 {

    private final SliderGrid grid;
    private final Function<Object, class_2561> message;
    private final Predicate<Object> change;
    private Object shown;
    private int index;

    /** True while a key press - not the mouse - is what moves the slider. */
    private boolean stepping;

    GridSlider(SliderGrid grid, Object value, Function<Object, class_2561> message, Predicate<Object> change) {
        // The value must be a Number, and its grid fraction sets the starting handle position.
        super(0, 0, 150, 20, class_5244.field_39003, grid.fraction(((Number) value).doubleValue()));
        this.grid = grid;
        this.message = message;
        this.change = change;
        shown = value;
        index = grid.index(((Number) value).doubleValue());
        method_25346();
    }

    @Override
    protected void method_25346() {
        method_25355(message.apply(shown));
    }

    @Override
    protected void method_25344() {
        // While stepping, the base class's own key-driven value is ignored and the key handler
        // moves one whole step instead.
        if (!stepping) move(grid.indexAt(field_22753));
    }

    private void move(int to) {
        // Clamped to 0..steps, so an arrow pressed at either end changes nothing.
        to = Math.max(0, Math.min(grid.steps(), to));
        if (to != index) {
            var candidate = grid.value(to);
            if (change.test(candidate)) {
                index = to;
                shown = candidate;
            }
        }
        // The handle snaps back to the index's point whether the move was taken, refused or
        // clamped. Example: index 3 of 10 steps puts it at 0.3.
        field_22753 = (double) index / grid.steps();
    }

    /**
     * The left and right arrow keys move it one grid step. The underlying
     * slider still handles the key, with {@link #stepping} set so its own
     * value change isn't applied.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 263 and 262: the left and right arrow keys
        var backward = keyCode == 263;
        if (!backward && keyCode != 262) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        stepping = true;
        var handled = false;
        try {
            // The finally block clears stepping even if the base handler throws, so later mouse
            // drags are still applied.
            handled = super.method_25404(keyCode, scanCode, modifiers);
        } finally {
            stepping = false;
        }
        if (handled) {
            move(index + (backward ? -1 : 1));
            // move doesn't touch the label, so the new shown value is put on it here.
            method_25346();
        }
        return handled;
    }
}

package dev.selmetra.game.client.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

/**
 * The editable side of the settings screen: the picked category's rows,
 * each a full-width widget, side-by-side {@link #columns}, or a centred
 * text.
 */
final class SettingsRows extends SettingsWidgets.RowList<SettingsRows.Row> {

    /** The rows' width. */
    private int rowWidth = 280;

    SettingsRows(class_310 minecraft) {
        super(minecraft, 25);
        field_22744 = false;
    }

    /** @param rowWidth The rows' width. */
    void setRowWidth(int rowWidth) {
        this.rowWidth = rowWidth;
    }

    @Override
    public int method_25322() {
        return rowWidth;
    }

    /** A row holding a single {@code widget}. */
    void full(class_339 widget) {
        // A cell can't be changed after it's built: rendering only moves and resizes its widgets.
        method_25321(new Row(List.of(List.of(widget)), false));
    }

    /** A row of side-by-side cells. */
    void columns(List<List<class_339>> columns) {
        method_25321(new Row(columns, false));
    }

    /** A row whose only widget is centred. */
    void text(class_339 widget) {
        method_25321(new Row(List.of(List.of(widget)), true));
    }

    /** Clears the focus and the rows, and scrolls back to the top. */
    void reset() {
        // Focus is cleared before the rows are dropped, so no removed widget stays focused.
        method_25395(null);
        method_25339();
        method_25307(0);
    }

    /**
     * @param columns The cells left to right, each a list of widgets: the
     *     first stretched over the cell's free width, the rest pinned to
     *     the cell's right edge.
     */
    final class Row extends class_4265.class_4266<Row> {

        private final List<List<class_339>> columns;
        private final List<class_339> widgets = new ArrayList<>();
        private final boolean centred;

        Row(List<List<class_339>> columns, boolean centred) {
            this.columns = columns;
            this.centred = centred;
            // The cells are flattened left to right into one list for input and narration, and a
            // centred row uses its first entry.
            columns.forEach(widgets::addAll);
        }

        @Override
        public void method_25343(class_332 graphics, int index, int y, int x,
                int entryWidth, int entryHeight, int mouseX, int mouseY,
                boolean hovered, float deltaTicks) {
            if (centred) {
                var widget = widgets.get(0);
                // Positions are worked out again on every render because scrolling moves the row.
                // Only the first widget of a centred row is drawn.
                widget.method_48229(
                        x + (entryWidth - widget.method_25368()) / 2,
                        y + (entryHeight - widget.method_25364()) / 2);
                widget.method_25394(graphics, mouseX, mouseY, deltaTicks);
                return;
            }
            // Cells share the width left after the 10-pixel gaps. Example: 280 wide with 2 cells
            // gives (280 - 10) / 2 = 135 each, and the second starts at x + 145.
            var columnWidth =
                    (entryWidth - 10 * (columns.size() - 1)) / columns.size();
            for (var column = 0; column < columns.size(); column++) {
                var cell = columns.get(column);
                // An empty cell still takes its share of the width and leaves a gap.
                if (cell.isEmpty()) continue;
                var columnX = x + column * (columnWidth + 10);
                var right = columnX + columnWidth;
                // pin the trailing widgets to the cell's right edge, last first
                for (var i = cell.size() - 1; i > 0; i--) {
                    var widget = cell.get(i);
                    right -= widget.method_25368();
                    widget.method_48229(right, y);
                    // Each trailing widget keeps a 4-pixel gap to its left neighbour.
                    right -= 4;
                }
                // Example: a 135-wide cell with one 20-wide trailing button leaves 135 - 20 - 4 =
                // 111 for the first widget. The width never goes below 0.
                cell.get(0).method_25358(Math.max(0, right - columnX));
                cell.get(0).method_48229(columnX, y);
                for (var widget : cell) {
                    widget.method_25394(graphics, mouseX, mouseY, deltaTicks);
                }
            }
        }

        @Override
        public List<? extends class_364> method_25396() {
            return widgets;
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return widgets;
        }
    }
}

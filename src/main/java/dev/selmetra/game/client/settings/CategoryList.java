package dev.selmetra.game.client.settings;

import dev.selmetra.common.settings.Category;
import dev.selmetra.common.settings.Edits;
import dev.selmetra.common.settings.SettingsRow;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4280;
import net.minecraft.class_8028;

/**
 * The category list down the settings screen's left: one row per {@link
 * Category}, grouped under a `Client' heading row and, when the edits
 * show the server half, a `Server' heading row. A heading selects
 * nothing: picking one is ignored, and so is arrowing over one.
 */
final class CategoryList extends SettingsWidgets.PickList<CategoryList.Item> {

    static final class_2561 CLIENT =
            class_2561.method_43471("selmetra.configuration.section.selmetra.client.toml");
    static final class_2561 SERVER =
            class_2561.method_43471("selmetra.configuration.section.selmetra.server.toml");

    private final Consumer<Category> onSelect;

    CategoryList(class_310 minecraft, Edits edits, Consumer<Category> onSelect) {
        super(minecraft, 20);
        this.onSelect = onSelect;
        field_22744 = false;
        method_25321(new Item(null, CLIENT, false));
        var serverShown = false;
        for (var category : Category.values()) {
            if (category.server && !serverShown) {
                // Returning here drops every later category, so all server categories must follow
                // the client ones in Category.values() order.
                if (!edits.showsServer()) return;
                method_25321(new Item(null, SERVER, false));
                serverShown = true;
            }
            // A category is greyed by its first row alone, so every category needs at least one
            // row.
            var grey = !edits.context().editable(SettingsRow.in(category).get(0));
            method_25321(new Item(category,
                    class_2561.method_43471(category.titleKey()), grey));
        }
    }

    /** Subtracts the scrollbar's gutter, so the rows never run under it. */
    @Override
    public int method_25322() {
        // Example: a 150-wide list leaves 130 for its rows; a list narrower than 20 gets 0.
        return Math.max(0, listWidth() - 20);
    }

    /** Selects the row of {@code category}. */
    void select(Category category) {
        for (var entry : method_25396()) {
            // A null category matches only headings, which method_25313 ignores, so select(null)
            // changes nothing.
            if (entry.category == category) method_25313(entry);
        }
    }

    /** Picking a heading is ignored; clearing the selection notifies nobody. */
    @Override
    public void method_25313(Item item) {
        // Returning before super keeps the previous selection in place when a heading is picked.
        if (item != null && item.category == null) return;
        super.method_25313(item);
        if (item != null) onSelect.accept(item.category);
    }

    @Override
    protected Item method_48197(class_8028 direction) {
        // Arrow keys skip headings, so keyboard focus only lands on category rows.
        return method_48198(direction, entry -> entry.category != null);
    }

    /** @param category null marks a heading row, which selects nothing */
    final class Item extends class_4280.class_4281<Item> {

        final Category category;
        private final class_2561 name;
        private final boolean grey;

        Item(Category category, class_2561 name, boolean grey) {
            this.category = category;
            this.name = name;
            this.grey = grey;
        }

        @Override
        public void method_25343(class_332 graphics, int index, int y, int x,
                int width, int height, int mouseX, int mouseY,
                boolean hovered, float deltaTicks) {
            var font = field_22740.field_1772;
            // Centres the text vertically in the row, one pixel low.
            var textY = y + (height - font.field_2000) / 2 + 1;
            if (category == null) {
                graphics.method_27534(font, name,
                        x + width / 2, textY, 0xFFFFFF);
            } else {
                graphics.method_27535(font, name, x + 4, textY,
                        grey ? 0xA0A0A0 : 0xFFFFFF);
            }
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // A heading reports the click as unhandled, so the mouse can't select it.
            return category != null;
        }

        @Override
        public class_2561 method_37006() {
            return name;
        }
    }
}

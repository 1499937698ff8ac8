package dev.selmetra.game.client.settings;

import dev.selmetra.common.TrackRules;
import dev.selmetra.common.settings.Category;
import dev.selmetra.common.settings.Context;
import dev.selmetra.common.settings.Edits;
import dev.selmetra.common.settings.SettingsRow;
import dev.selmetra.common.settings.SettingsSession;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5676;
import net.minecraft.class_7842;
import net.minecraft.class_7919;
import net.minecraft.class_7940;
import net.minecraft.class_8132;

/**
 * The settings screen: the categories listed on the left, the picked
 * category's settings on the right. Every edit goes through
 * {@link SettingsTree}'s session; settings the current context can't
 * edit are shown disabled under a note. In a remote session the rows
 * are rebuilt when the server's settings change.
 */
public final class SettingsScreen extends SettingsTree.TreeScreen {

    /** The note above a category the current context can't edit. */
    static final class_2561 NOTE = class_2561.method_43471("selmetra.settings.server_note")
            .method_27692(class_124.field_1080);

    /** The {@link TrackRules.Mode} names, the mode selector's values. */
    private static final List<String> MODES =
            Arrays.stream(TrackRules.Mode.values()).map(Enum::name).toList();

    private final class_437 parent;
    private SettingsSession session;
    /**
     * The last shown category is kept across rebuilds, starting with PRINTS.
     */
    private Category category = Category.PRINTS;
    String surfaceId = "";
    private CategoryList categories;
    private SettingsRows rows;
    // The shown category's setting widgets by their row key.
    private final Map<String, class_339> widgets = new LinkedHashMap<>();

    SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("selmetra.configuration.title"));
        this.parent = parent;
    }

    @Override
    SettingsScreen main() {
        return this;
    }

    /** The open session's edits - what the rows show and edit. */
    Edits edits() {
        // This only works once method_25426 has set up a session, because session is null before
        // that.
        return session.edits();
    }

    /** Edits one value through {@link SettingsTree#set}, which refuses a closed session's edits. */
    boolean set(String key, Object value) {
        // This screen's session is passed along, so an edit after that session was closed or
        // replaced is refused and returns false.
        return SettingsTree.set(session, key, value);
    }

    @Override
    protected void method_25426() {
        // A rebuild reuses the open session and keeps its pending edits. A new session is begun
        // the first time, or once the old one has closed.
        if (session == null || !session.open()) session = SettingsTree.begin(this);
        var layout = new class_8132(this);
        SettingsWidgets.title(layout, field_22785, field_22793);
        layout.method_48996(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46432(200).method_46431());
        layout.method_48222();

        // The list is built from the current edits, so a rebuild decides the server heading and
        // the grey rows afresh.
        categories = method_37063(new CategoryList(field_22787, edits(), this::show));
        rows = method_37063(new SettingsRows(field_22787));
        layout.method_48206(this::method_37063);

        // List on the left, rows on the right, centred as a whole.
        var room = Math.max(0, field_22789 - 30);
        // Room is the width less 30 for the margins and the gap. The list takes two fifths of it,
        // up to 150, and the panel the rest, up to 320. Example: a 480-wide screen gives room 450,
        // list 150, panel 300 and listX (480 - 150 - 10 - 300) / 2 = 10.
        var list = Math.min(150, room * 2 / 5);
        var panel = Math.min(320, room - list);
        var listX = (field_22789 - list - 10 - panel) / 2;
        var top = layout.method_48998();
        var height = field_22790 - top - layout.method_48994();
        categories.place(listX, top, list, height);
        rows.place(listX + list + 10, top, panel, height);
        // Rows are 20 narrower than the panel, which leaves room for the scrollbar.
        rows.setRowWidth(Math.max(0, panel - 20));

        // Keep the selection when the screen is rebuilt.
        categories.select(category);
        // The select above fills the rows through the list's onSelect, which is show. Focusing the
        // list then lets the arrow keys move between categories.
        method_25395(categories);
    }

    /** Selects {@code category}, showing its rows. */
    public void select(Category category) {
        // This goes through the list, so show runs by way of its onSelect. It needs the screen to
        // be initialised first.
        categories.select(category);
    }

    /** The shown category's widget for a setting, by key, or null when it isn't shown. */
    public class_339 widget(String key) {
        return widgets.get(key);
    }

    /** The context of the open session's edits. */
    public Context context() {
        return edits().context();
    }

    /** The held value of the setting {@code key}. */
    public Object value(String key) {
        return edits().get(key);
    }

    /** Edits one setting by key - guarded like every other edit here. */
    public boolean change(String key, Object value) {
        return set(key, value);
    }

    /** Shows the rows of {@code category}. */
    private void show(Category category) {
        this.category = category;
        // The previous category's widgets are dropped, so widget(key) returns null for its keys.
        rows.reset();
        widgets.clear();
        // A category the current context can't edit is headed by a note.
        if (!edits().context().editable(SettingsRow.in(category).get(0))) {
            rows.text(new class_7940(NOTE, field_22793)
                    .method_48984(rows.method_25322())
                    .method_48981(true));
        }
        for (var row : SettingsRow.in(category)) {
            var widget = widget(row);
            widgets.put(row.key(), widget);
            rows.full(widget);
            // The surface editor's rows follow the surfaces row.
            if (row.key().equals("surfaces")) SurfaceEditor.addTo(rows, this, this::refresh);
        }
    }

    /** Rebuilds the shown category, keeping the scroll - the surface editor's callback. */
    private void refresh() {
        // The scroll is read before show resets it to the top.
        var scroll = rows.method_25341();
        show(category);
        rows.method_25307(scroll);
    }

    private class_339 widget(SettingsRow row) {
        var key = row.key();
        var value = edits().get(key);
        var label = class_2561.method_43471(row.labelKey());
        class_339 widget;
        if (row.grid() != null) {
            widget = new GridSlider(row.grid(), value,
                    v -> class_5244.method_32700(label,
                            class_2561.method_43470(row.grid().format(v))),
                    v -> set(key, v));
        } else if (row.colour()) {
            // A colour value must be an int. The button opens a ColourScreen that edits through
            // this screen.
            widget = new ColourButton(label, (int) value,
                    b -> field_22787.method_1507(new ColourScreen(this, row)));
        } else if (value instanceof Boolean on) {
            widget = class_5676.method_32613(on)
                    .method_32617(0, 0, 150, 20, label, (b, v) -> set(key, v));
        } else {
            // Otherwise only the mode selector and the surfaces count are known.
            if (!key.equals("mode")) {
                // The surfaces count is a read-only text. It returns before field_22763 is set,
                // with only its tooltip added.
                if (key.equals("surfaces")) {
                    return tooltip(row, new class_7842(150, 20,
                            class_2561.method_43469("selmetra.settings.surfaces.count", ((List<?>) value).size()),
                            field_22793).method_48597());
                }

                // A value type with no known widget fails the whole category's build.
                throw new IllegalStateException("No widget for the setting " + key);
            }
            // The mode value must be one of the MODES names.
            widget = class_5676.method_32606((String mode) -> class_2561.method_43471(SettingsRow.modeKey(mode)))
                    .method_32620(MODES)
                    .method_32619((String) value)
                    .method_32617(0, 0, 150, 20, label, (b, v) -> set(key, v));
        }
        // A widget the context can't edit is disabled but still shows its value.
        widget.field_22763 = edits().context().editable(row);
        return tooltip(row, widget);
    }

    /** Adds the row's tooltip to its widget, if the row has one. */
    private static class_339 tooltip(SettingsRow row, class_339 widget) {
        if (row.tooltipKey() != null) {
            widget.method_47400(class_7919.method_47407(class_2561.method_43471(row.tooltipKey())));
        }
        return widget;
    }

    @Override
    void serverSettingsChanged() {
        // Rebuilds the screen from the fresh values, keeping the rows' scroll.
        var scroll = rows.method_25341();
        // The rebuild goes through method_25426, which reuses the open session and reselects the
        // category.
        method_41843();
        rows.method_25307(scroll);
    }

    @Override
    public void method_25419() {
        // The session ends before leaving, so its saves are written. done does nothing if this
        // screen isn't the owner.
        SettingsTree.done(this);
        field_22787.method_1507(parent);
    }
}

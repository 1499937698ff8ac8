package dev.selmetra.game.client.settings;

import dev.selmetra.common.settings.SettingsRow;
import dev.selmetra.common.settings.SurfaceList;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_7842;
import net.minecraft.class_7919;

/**
 * The surface list editor: the saved ids as rows, and for an editable list a field above them
 * to add one, whose Add button stays inactive until the common rules accept the id.
 */
final class SurfaceEditor {
    private static final int TEXT = 0xE0E0E0;
    private static final int REFUSED = 0xFF5555;

    private SurfaceEditor() {}

    /** Adds the editor's rows to {@code rows}. */
    static void addTo(SettingsRows rows, SettingsScreen main, Runnable redraw) {
        class_327 font = class_310.method_1551().field_1772;
        Runnable changed = () -> class_310.method_1551().method_18858(redraw);
        // The edit's current value. Add and Remove never change it here; they hand a new list from
        // SurfaceList to main.set.
        List<String> list = (List<String>) main.edits().get("surfaces");
        // Only an editable list gets the field, Add and the Remove buttons.
        boolean host = main.edits().context().editable(SettingsRow.of("surfaces"));
        if (host) {
            class_2561 hint = class_2561.method_43471("selmetra.settings.surfaces.hint");
            class_342 field = new class_342(font, 0, 0, 150, 20, hint);
            field.method_1880(256);
            field.method_47404(hint.method_27661().method_27692(class_124.field_1063));
            // The field is built anew on each call, so this restores the text typed before a
            // redraw.
            field.method_1852(main.surfaceId);

            class_5250 addText = class_2561.method_43471("selmetra.settings.surfaces.add");
            class_4185 add = class_4185.method_46430(addText, button -> {
                        // Checks again at click time, so an id the rules refuse is never added,
                        // whatever the button's state.
                        if (SurfaceList.check(list, field.method_1882()) == SurfaceList.Add.OK
                                && main.set("surfaces", SurfaceList.add(list, field.method_1882()))) {
                            // Cleared only when main.set accepts the list; a refused set keeps the
                            // typed id.
                            main.surfaceId = "";
                            changed.run();
                        }
                    })
                    .method_46432(font.method_27525(addText) + 20)
                    .method_46431();
            Runnable check = () -> {
                boolean ok = SurfaceList.check(list, field.method_1882()) == SurfaceList.Add.OK;
                add.field_22763 = ok;
                // An empty field keeps the normal colour. Only a non-empty refused id turns red,
                // though Add is inactive in both cases.
                field.method_1868(ok || field.method_1882().isEmpty() ? TEXT : REFUSED);
            };
            field.method_1863(typed -> {
                main.surfaceId = typed;
                check.run();
            });
            // Sets Add and the colour for the restored text before any typing.
            check.run();
            rows.columns(List.of(List.of(field, add)));
        }

        // Each id as a row, with the id as its tooltip too.
        class_5250 removeText = class_2561.method_43471("selmetra.settings.surfaces.remove");
        for (String id : list) {
            class_7842 text = new class_7842(150, 20, class_2561.method_43470(id), font)
                    .method_48596();
            text.method_47400(class_7919.method_47407(class_2561.method_43470(id)));
            if (!host) {
                // Read-only row without a Remove button.
                rows.full(text);
                continue;
            }
            class_4185 remove = class_4185.method_46430(removeText, button -> {
                        // The redraw runs only when main.set accepts the shorter list.
                        if (main.set("surfaces", SurfaceList.remove(list, id))) {
                            changed.run();
                        }
                    })
                    .method_46432(font.method_27525(removeText) + 12)
                    .method_46431();
            rows.columns(List.of(List.of(text, remove)));
        }
    }
}

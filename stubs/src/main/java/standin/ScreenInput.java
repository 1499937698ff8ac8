// Part of the stand-in launcher (no stand-in of a host class): opens a mod's config screen as Mod Menu does, feeds the
// open screen mouse and keyboard input, and prints the screen (texts, widgets) and what each input changed.
package standin;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.PrintStream;
import java.util.*;
import java.util.function.Predicate;

import net.minecraft.*;

public final class ScreenInput {
    private ScreenInput() {}

    /** Where the mouse is (the last click, drag end or scroll); off screen until then. */
    static double mouseX = -1, mouseY = -1;
    /** The left button is down since the last click; the next input other than a drag releases it first. */
    private static boolean held;
    private static final Map<class_370, Integer> seenToasts = new HashMap<>(); // each toast and its shows printed
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ESCAPE", 256), Map.entry("ENTER", 257),
            Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262),
            Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("HOME", 268),
            Map.entry("END", 269), Map.entry("SPACE", 32), Map.entry("F1", 290));

    /** Mod Menu's config button: the first mod whose factory makes a screen, with the current screen as parent. */
    public static void menu(class_310 client, List<ModMenuApi> apis, PrintStream out) {
        release(client);
        List<String> before = snapshot(client);
        class_437 was = client.field_1755;
        class_437 made = null;
        for (ModMenuApi api : apis) if ((made = api.getModConfigScreenFactory().create(client.field_1755)) != null) break;
        if (made != null) client.method_1507(made);
        report(client, made == null ? "menu: no mod has a config screen" : "menu", was, before, out);
    }

    /** Prints the open screen: title, what it drew (textures left out), its widgets. */
    public static void show(class_310 client, PrintStream out) {
        class_332 g = render(client);
        class_437 s = client.field_1755;
        if (s == null) out.println("no screen open");
        else {
            out.println("screen " + title(s) + " " + s.field_22789 + "x" + s.field_22790
                    + (mouseX >= 0 ? ", mouse at " + Frame.num(mouseX) + "," + Frame.num(mouseY) : ""));
            out.println(" drawn:");
            drawn(g, "  ", out);
            out.println(" widgets:");
            widgets(s).forEach(l -> out.println("  " + l));
        }
        toasts(client, out);
    }

    /** A left press at x,y; the button stays down for a following drag. */
    public static void click(class_310 client, double x, double y, PrintStream out) {
        input(client, "click " + Frame.num(x) + "," + Frame.num(y), out, true, s -> {
            mouseX = x;
            mouseY = y;
            held = true;
            return s.method_25402(x, y, 0);
        });
    }

    /** Drags from the last click point to x,y (pressing there again if the button was let go), then releases. */
    public static void drag(class_310 client, double x, double y, PrintStream out) {
        input(client, "drag to " + Frame.num(x) + "," + Frame.num(y), out, false, s -> {
            boolean used = !held && s.method_25402(mouseX, mouseY, 0);
            double dx = x - mouseX, dy = y - mouseY, x0 = mouseX, y0 = mouseY;
            int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 4));
            for (int i = 1; i <= steps; i++) used |= s.mouseDragged(x0 + dx * i / steps, y0 + dy * i / steps, 0, dx / steps, dy / steps);
            mouseX = x;
            mouseY = y;
            held = true;
            release(client);
            return used;
        });
    }

    public static void scroll(class_310 client, double x, double y, double amount, PrintStream out) {
        input(client, "scroll " + Frame.num(amount), out, true, s -> {
            mouseX = x;
            mouseY = y;
            return s.mouseScrolled(x, y, 0, amount);
        });
    }

    /** A key by name (ESCAPE, ENTER, TAB, arrows, BACKSPACE...), a single letter or digit, or a GLFW key code. */
    public static void key(class_310 client, String name, PrintStream out) {
        String n = name.toUpperCase();
        int code = KEYS.getOrDefault(n, n.length() == 1 && Character.isLetterOrDigit(n.charAt(0)) ? n.charAt(0)
                : n.matches("\\d+") ? Integer.parseInt(n) : -1);
        if (code < 0) out.println("key: unknown key " + name);
        else if (code == 290 && client.field_1755 == null) { // F1 in the world toggles the options' hide-HUD flag
            client.field_1690.field_1842 = !client.field_1690.field_1842;
            out.println("key F1: HUD " + (client.field_1690.field_1842 ? "hidden" : "shown"));
        } else input(client, "key " + n, out, true, s -> s.method_25404(code, 0, 0));
    }

    /** Each character through charTyped. */
    public static void type(class_310 client, String text, PrintStream out) {
        input(client, "type \"" + text + "\"", out, true, s -> {
            boolean used = false;
            for (char c : text.toCharArray()) used |= s.charTyped(c, 0);
            return used;
        });
    }

    /** Prints the toasts shown, or shown again, since the last call. */
    public static void toasts(class_310 client, PrintStream out) {
        for (class_370 t : client.method_1566().toasts) if (!Integer.valueOf(t.shows).equals(seenToasts.put(t, t.shows))) out.println(t);
    }

    private static void input(class_310 client, String what, PrintStream out, boolean release, Predicate<class_437> action) {
        List<String> before = snapshot(client);
        class_437 s = client.field_1755;
        if (s == null) {
            out.println(what + ": no screen open");
            return;
        }
        if (release) release(client);
        report(client, what + (action.test(s) ? ": handled" : ": not handled"), s, before, out);
    }

    /** After an input: the screen now open, or the widget lines that changed (all of them when many did). */
    private static void report(class_310 client, String what, class_437 was, List<String> before, PrintStream out) {
        List<String> after = snapshot(client);
        class_437 now = client.field_1755;
        List<String> lines = after;
        if (now == was && before.size() == after.size()) {
            lines = new ArrayList<>();
            for (int i = 0; i < after.size(); i++) if (!before.get(i).equals(after.get(i))) lines.add(after.get(i));
            if (lines.size() > 12) lines = after;
        }
        out.println(what + (now != was ? (now == null ? "; screen closed" : "; screen " + title(now))
                : lines.isEmpty() ? "; no change" : lines == after ? "; screen updated" : "; now"));
        lines.forEach(l -> out.println("  " + l));
        toasts(client, out);
    }

    private static List<String> snapshot(class_310 client) {
        render(client);
        return client.field_1755 == null ? List.of() : widgets(client.field_1755);
    }

    /** Runs the client's queued tasks, then renders the open screen once (rows place their widgets while drawn). */
    static class_332 render(class_310 client) {
        client.runTasks();
        class_332 g = new class_332(client.width, client.height);
        if (client.field_1755 != null) client.field_1755.method_25394(g, (int) mouseX, (int) mouseY, 0f);
        return g;
    }

    private static void release(class_310 client) {
        if (held && client.field_1755 != null) client.field_1755.mouseReleased(mouseX, mouseY, 0);
        held = false;
    }

    static String title(class_437 s) { return "\"" + s.getTitle().getString() + "\" (" + s.getClass().getSimpleName() + ")"; }

    /** Every draw call but textures. */
    static void drawn(class_332 g, String indent, PrintStream out) {
        int textures = 0;
        for (class_332.Op op : g.ops) {
            if (op.kind().equals("blit")) textures++;
            else out.println(indent + op);
        }
        if (textures > 0) out.println(indent + "(" + textures + " textures)");
    }

    static List<String> widgets(class_437 s) {
        List<String> out = new ArrayList<>();
        widgets(s.method_25396(), "", true, out);
        return out;
    }

    private static void widgets(List<? extends class_364> kids, String indent, boolean placed, List<String> out) {
        for (class_364 c : kids) {
            out.add(indent + (c instanceof class_339 w ? describe(w, placed) : c.getClass().getSimpleName()));
            if (c instanceof class_350<?> list) rows(list, indent + "  ", out);
        }
    }

    /** A list's rows; a row out of view was not drawn, so its widgets have no place this frame. */
    private static void rows(class_350<?> list, String indent, List<String> out) {
        int step = list.rowTop(1) - list.rowTop(0), top = list.method_46427(), bottom = top + list.method_25364();
        List<?> rows = list.method_25396();
        for (int i = 0; i < rows.size(); i++) {
            Object e = rows.get(i);
            int y = list.rowTop(i);
            boolean shown = y + step - 4 >= top && y <= bottom;
            String head = indent + "row " + i + (shown ? " y=" + y : " (scrolled out)") + (e == list.method_25336() ? " selected" : "");
            if (e instanceof class_4280.class_4281<?> pick) out.add(head + " \"" + pick.method_37006().getString() + "\"");
            else out.add(head);
            if (e instanceof class_4069 parent) widgets(parent.method_25396(), indent + "  ", shown, out);
        }
    }

    private static String describe(class_339 w, boolean placed) {
        String s = w.toString(); // the stub's own: "Class x,y wxh "message"" and its state
        s = s.substring(s.indexOf(' ') + 1);
        if (!placed) s = s.split(" ", 3)[2];
        String kind = w instanceof class_5676 ? "cycle" : w instanceof class_357 ? "slider" : w instanceof class_342 ? "field"
                : w instanceof class_4264 ? "button" : w instanceof class_350 ? "list"
                : w instanceof class_7842 || w instanceof class_7940 ? "text" : "widget";
        Class<?> c = w.getClass();
        if (!c.getPackageName().equals("net.minecraft") && !c.isAnonymousClass()) kind += "(" + c.getSimpleName() + ")";
        return kind + " " + s + (w instanceof class_5676<?> b ? " value=" + b.getValue() : "")
                + (w.isFocused() ? " focused" : "") + (w.visible ? "" : " hidden");
    }
}

// Stand-in for Minecraft's ToastManager (class_374), so the mod can build and run without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    /** The toasts shown, oldest first. */
    public final List<class_370> toasts = new ArrayList<>();
}

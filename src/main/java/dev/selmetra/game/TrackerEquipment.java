package dev.selmetra.game;

import net.minecraft.class_1304;
import net.minecraft.class_1309;

/** Whether an entity wears the tracker, on its head or as an accessory. */
public final class TrackerEquipment {
    private TrackerEquipment() {
    }

    public static boolean wornBy(class_1309 entity) {
        SelmetraPlatform platform = SelmetraPlatform.get();
        // Either the tracker item in the head slot or one worn as an accessory counts.
        return entity.method_6118(class_1304.field_6169).method_31574(platform.tracker())
                || platform.accessoryWorn(entity);
    }
}

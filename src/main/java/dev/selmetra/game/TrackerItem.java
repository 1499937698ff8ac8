package dev.selmetra.game;

import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_5151;

/**
 * The Tracker ({@code selmetra:tracker}). It does nothing by itself: worn on the head, or as an
 * accessory, it lets the wearer read tracks (see {@link TrackerEquipment}).
 */
public class TrackerItem extends class_1792 implements class_5151 {

    /** No-arg, so {@code TrackerItem::new} serves as the registration factory on every loader. */
    public TrackerItem() {
        // One per stack: it is worn, not stocked.
        super(new class_1792.class_1793().method_7889(1));
    }

    /** It goes on the head, where {@link TrackerEquipment} looks for it. */
    @Override
    public class_1304 method_7685() {
        return class_1304.field_6169;
    }
}

// Stand-in for Fabric API's item group entries (fabric-item-group-api-v1), so the mod can build and run without the game.
// Collects the items added to one item group, in order.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1935;

public class FabricItemGroupEntries implements class_1761.class_7704 {
    private final List<class_1935> items = new ArrayList<>();

    @Override
    public void method_45421(class_1935 item) {
        items.add(item);
    }

    public List<class_1935> items() {
        return items;
    }
}

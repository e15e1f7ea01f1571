// Stand-in for Fabric API's FabricItemGroupEntries (not the real library): the stacks an item group shows, in
// order, as handed to ItemGroupEvents listeners.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.Arrays;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public final class FabricItemGroupEntries {
    /**
     * One list holds what Fabric API keeps as separate display stacks and search-tab stacks.
     */
    private final List<class_1799> stacks;

    public FabricItemGroupEntries(List<class_1799> stacks) {
        this.stacks = stacks;
    }

    /** Inserts the items after the last stack of the given item, or at the end when it is not shown. */
    public void addAfter(class_1935 after, class_1935... items) {
        int index = stacks.size();
        for (int i = stacks.size() - 1; i >= 0; i--) {
            if (stacks.get(i).method_7909() == after.method_8389()) {
                index = i + 1;
                break;
            }
        }
        stacks.addAll(index, Arrays.stream(items).map(class_1799::new).toList());
    }
}

// Stand-in for Minecraft's inventory helpers (intermediary class_1262); not the real game.
package net.minecraft;

import java.util.List;

public final class class_1262 {
    private class_1262() {}

    /** Takes up to the amount from the slot. */
    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).method_7960() && amount > 0 ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
    }

    /** Empties the slot and returns what was there. */
    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
    }

    /** Writes the non-empty stacks as an "Items" list with their slots. */
    public static class_2487 method_5426(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        class_2499 list = new class_2499();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).method_7960()) continue;
            int slot = i;
            // registries is unused; stacks are encoded with plain NBT ops, where the game uses
            // registry-aware ops.
            class_1799.field_24671.encodeStart(class_2509.field_11560, stacks.get(i)).result().ifPresent(e -> {
                class_2487 entry = (class_2487) e;
                entry.method_10567("Slot", (byte) slot);
                list.add(entry);
            });
        }
        nbt.method_10566("Items", list);
        return nbt;
    }

    /** Reads an "Items" list into the slots it names. */
    public static void method_5429(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        for (class_2520 e : nbt.method_10554("Items", 10)) {
            class_2487 entry = (class_2487) e;
            int slot = entry.method_10571("Slot") & 255;
            if (slot < stacks.size()) stacks.set(slot, class_1799.field_24671.parse(class_2509.field_11560, entry).result().orElse(class_1799.field_8037));
        }
    }
}

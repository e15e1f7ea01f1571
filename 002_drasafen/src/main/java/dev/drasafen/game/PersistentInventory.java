/*
 * Converts a container's stacks into a tagged list and rebuilds a container from one. write walks
 * slot indices, saves each stack through NativeApi and stamps it with its "Slot" number; read
 * clears the container and puts each entry back by that number. The key overloads store or load
 * the same list under a named entry of a parent compound.
 */
package dev.drasafen.game;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_7225;

public final class PersistentInventory {
    public static class_2499 write(class_1263 inv, class_7225.class_7874 lookup) {
        class_2499 list = new class_2499();
        for (int slot = 0; slot < inv.method_5439(); slot++) {
            if (!inv.method_5438(slot).method_7960()) {
                class_2487 item = NativeApi.saveStack(inv.method_5438(slot), lookup);
                item.method_10569("Slot", slot);
                list.add(item);
            }
        }
        return list;
    }

    public static void read(class_1263 inv, class_2499 list, class_7225.class_7874 lookup) {
        inv.method_5448();
        for (int index = 0; index < list.size(); index++) {
            class_2487 item = list.method_10602(index);
            // Entries without "Slot" fall back to their list position, numbers outside 0..size-1
            // are dropped, and a stack NativeApi cannot parse becomes class_1799.field_8037.
            int slot = item.method_10545("Slot") ? Compat.getInt(item, "Slot", 0) : index;
            if (slot >= 0 && slot < inv.method_5439())
                inv.method_5447(slot, NativeApi.parseStack(lookup, item).orElse(class_1799.field_8037));
        }
    }

    public static void write(class_1263 inv, class_2487 tag, String key, class_7225.class_7874 lookup) {
        tag.method_10566(key, write(inv, lookup));
    }

    public static void read(
            class_1263 inv, class_2487 tag, String key, class_7225.class_7874 lookup) {
        // Type 10 requests a list whose elements are compounds.
        read(inv, tag.method_10554(key, 10), lookup);
    }

    private PersistentInventory() {
    }
}

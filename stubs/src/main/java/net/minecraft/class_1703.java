// Stand-in for Minecraft's menu (intermediary class_1703); not the real game. Slots, synced integers and the
// stack on the cursor; clicks move stacks between slots and the cursor.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    private final List<class_3915> properties = new ArrayList<>();
    private final class_3917<?> type;
    public final int field_7763;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) { this.type = type; this.field_7763 = syncId; }

    public class_3917<?> method_17358() { return type; }

    public abstract boolean method_7597(class_1657 player);
    public abstract class_1799 method_7601(class_1657 player, int index);

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    protected class_3915 method_17362(class_3915 property) { properties.add(property); return property; }

    protected void method_17360(class_3913 data) {
        for (int i = 0; i < data.method_17389(); i++) {
            int index = i;
            method_17362(new class_3915() {
                @Override public int method_17407() { return data.method_17390(index); }
                @Override public void method_17404(int value) { data.method_17391(index, value); }
            });
        }
    }

    protected static void method_17361(class_3913 data, int expected) {
        if (data.method_17389() < expected) throw new IllegalArgumentException("Container data count " + data.method_17389() + " is smaller than expected " + expected);
    }


    public class_1799 method_34255() { return cursor; }
    public void method_34254(class_1799 stack) { cursor = stack; }

    /** Sends changed contents to the viewer; nothing to send in one process. */
    public void method_7623() {}
    public void method_34252() {}

    public boolean method_7604(class_1657 player, int id) { return false; }

    /** Closing gives the cursor stack back to the player. */
    public void method_7595(class_1657 player) {
        // Always offers the cursor to the inventory, where the game acts only on the server and
        // drops it when the player is dead or disconnected.
        if (!cursor.method_7960()) player.method_31548().method_7398(cursor);
        cursor = class_1799.field_8037;
    }

    /** Moves the stack into the slots from start to end (backwards when asked); true when any moved. */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int n = 0; n < end - start && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - n : start + n);
                class_1799 here = slot.method_7677();
                if (pass == 0 && !here.method_7960() && class_1799.method_31577(here, stack)) {
                    int room = slot.method_7676(here) - here.method_7947();
                    if (room > 0) { int m = Math.min(room, stack.method_7947()); here.method_7933(m); stack.method_7934(m); slot.method_7668(); moved = true; }
                } else if (pass == 1 && here.method_7960() && slot.method_7680(stack)) {
                    slot.method_48931(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}

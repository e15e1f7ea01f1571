// Stand-in for Minecraft's player inventory (intermediary class_1661); not the real game. 36 main slots (0-8 the
// hotbar), then the four armour slots (feet to head) and the off hand.
package net.minecraft;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    public final class_1657 field_7546;
    public int field_7545;

    public class_1661(class_1657 player) { this.field_7546 = player; }

    private class_2371<class_1799> list(int slot) { return slot < 36 ? field_7547 : slot < 40 ? field_7548 : field_7544; }
    private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public int method_5439() { return 41; }
    @Override public boolean method_5442() {
        for (int i = 0; i < 41; i++) if (!method_5438(i).method_7960()) return false;
        return true;
    }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < 41 ? list(slot).get(index(slot)) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) { return slot >= 0 && slot < 41 ? class_1262.method_5430(list(slot), index(slot), amount) : class_1799.field_8037; }
    @Override public class_1799 method_5441(int slot) { return slot >= 0 && slot < 41 ? class_1262.method_5428(list(slot), index(slot)) : class_1799.field_8037; }
    @Override public void method_5447(int slot, class_1799 stack) { if (slot >= 0 && slot < 41) list(slot).set(index(slot), stack); }
    /**
     * Does nothing here, where the game counts each change to the inventory.
     */
    @Override public void method_5431() {}
    @Override public boolean method_5443(class_1657 player) { return player == field_7546; }
    @Override public void method_5448() { field_7547.clear(); field_7548.clear(); field_7544.clear(); }

    public class_1799 method_7391() { return field_7547.get(field_7545); }

    /** The first empty main slot, or -1. */
    public int method_7376() {
        for (int i = 0; i < 36; i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }

    /** The first main slot holding the same item and components with room left, or -1. */
    public int method_7390(class_1799 stack) {
        for (int i = 0; i < 36; i++) {
            class_1799 here = field_7547.get(i);
            if (!here.method_7960() && class_1799.method_31577(here, stack) && here.method_7947() < here.method_7914()) return i;
        }
        return -1;
    }

    /** Moves as much of the stack as fits into the main slots; true when any moved. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int before = stack.method_7947();
        while (!stack.method_7960()) {
            // Searches the main slots from 0 only, where the game first tries the selected hotbar
            // slot and then the off hand.
            int slot = method_7390(stack);
            if (slot >= 0) {
                class_1799 here = field_7547.get(slot);
                int moved = Math.min(stack.method_7947(), here.method_7914() - here.method_7947());
                here.method_7933(moved);
                stack.method_7934(moved);
                continue;
            }
            slot = method_7376();
            if (slot < 0) break;
            field_7547.set(slot, stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
        }
        return stack.method_7947() < before;
    }

    /** Inserts the stack, dropping what does not fit at the player's feet. */
    public void method_7398(class_1799 stack) {
        method_7394(stack);
        if (!stack.method_7960()) field_7546.method_5775(stack.method_7972());
        stack.method_7939(0);
    }
}

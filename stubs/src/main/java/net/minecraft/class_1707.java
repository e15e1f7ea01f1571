// Stand-in for Minecraft's chest-like menu (intermediary class_1707); not the real game. Rows of nine container
// slots over the player's inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 player, class_1263 inventory, int rows) {
        // Unlike the game, neither checks that the inventory has rows times nine slots nor tells
        // it that the player opened it.
        super(type, syncId);
        this.inventory = inventory;
        this.rows = rows;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) method_7621(new class_1735(inventory, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) method_7621(new class_1735(player, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + (rows - 4) * 18));
        for (int c = 0; c < 9; c++) method_7621(new class_1735(player, c, 8 + c * 18, 161 + (rows - 4) * 18));
    }

    /** A three-row menu over a 27-slot inventory. */
    public static class_1707 method_19245(int syncId, class_1661 player, class_1263 inventory) {
        return new class_1707(class_3917.field_18664, syncId, player, inventory, 3);
    }


    @Override public boolean method_7597(class_1657 player) { return inventory.method_5443(player); }

    @Override public class_1799 method_7601(class_1657 player, int index) {
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677(), original = stack.method_7972();
        int containerSlots = rows * 9;
        boolean moved = index < containerSlots ? method_7616(stack, containerSlots, field_7761.size(), true) : method_7616(stack, 0, containerSlots, false);
        if (!moved) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_48931(class_1799.field_8037); else slot.method_7668();
        return original;
    }
}

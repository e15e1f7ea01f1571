// Stand-in for Minecraft's armour item (intermediary class_1738); not the real game. Worn in one slot.
package net.minecraft;

public class class_1738 extends class_1792 {
    private final class_6880<class_1741> material;
    private final class_8051 type;

    public class_1738(class_6880<class_1741> material, class_8051 type, class_1793 settings) {
        super(settings);
        this.material = material;
        this.type = type;
    }

    public class_1304 method_7685() { return type.method_48399(); }

    /** Puts the held piece on when its slot is empty. */
    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        // Fails while the slot is worn, where the game swaps the two pieces and, in creative,
        // keeps the held one.
        if (!player.method_6118(method_7685()).method_7960()) return class_1271.method_22431(held);
        player.method_5673(method_7685(), held.method_46651(held.method_7947()));
        held.method_7939(0);
        return class_1271.method_29237(held, world.field_9236);
    }

    public enum class_8051 {
        field_41934(class_1304.field_6169), field_41935(class_1304.field_6174), field_41936(class_1304.field_6172), field_41937(class_1304.field_6166);

        private final class_1304 slot;

        class_8051(class_1304 slot) { this.slot = slot; }

        public class_1304 method_48399() { return slot; }
    }
}

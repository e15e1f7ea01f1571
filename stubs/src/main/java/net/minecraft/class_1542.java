// Stand-in for Minecraft's dropped item entity (intermediary class_1542); not the real game. Holds a stack and a pickup delay.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;
    private boolean neverDespawn;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public void method_6982(int ticks) { pickupDelay = ticks; }
    public void method_6989() { pickupDelay = Short.MAX_VALUE; }
    public boolean method_6977() { return pickupDelay > 0; }
    /** The item stays until picked up. */
    public void method_35190() { neverDespawn = true; }

    @Override public void method_5773() {
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!neverDespawn && field_6012 >= 6000 || stack.method_7960()) method_31472();
    }

    /**
     * Only the stack and the pickup delay are saved here; the game also saves the item's age and
     * health.
     */
    @Override protected void method_5652(class_2487 nbt) {
        if (!stack.method_7960()) class_1799.field_24671.encodeStart(class_2509.field_11560, stack).result().ifPresent(v -> nbt.method_10566("Item", v));
        nbt.method_10569("PickupDelay", pickupDelay);
    }

    @Override protected void method_5749(class_2487 nbt) {
        stack = class_1799.field_24671.parse(class_2509.field_11560, nbt.method_10562("Item")).result().orElse(class_1799.field_8037);
        pickupDelay = nbt.method_10550("PickupDelay");
    }
}

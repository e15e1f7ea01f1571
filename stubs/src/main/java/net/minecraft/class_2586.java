// Stand-in for Minecraft's block entity (intermediary class_2586); not the real game. A type, a position, a state
// and a world; saves through the write and read methods subclasses override.
package net.minecraft;

public class class_2586 {
    private final class_2591<?> type;
    protected final class_2338 field_11867;
    private class_2680 state;
    protected class_1937 field_11863;
    private boolean removed;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.state = state;
    }

    public class_2591<?> method_11017() { return type; }
    public class_2338 method_11016() { return field_11867; }
    public class_2680 method_11010() { return state; }
    public void method_31664(class_2680 state) { this.state = state; }
    public class_1937 method_10997() { return field_11863; }
    public void method_31662(class_1937 world) { field_11863 = world; }
    public boolean method_11015() { return removed; }
    public void method_11012() { removed = true; }

    /** Marks the block entity changed; the world keeps it in memory, so nothing else to do. */
    public void method_5431() {}

    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {}
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {}

    /** Saves the block entity's own data. */
    public class_2487 method_38244(class_7225.class_7874 registries) {
        class_2487 nbt = new class_2487();
        method_11007(nbt, registries);
        return nbt;
    }


    /** The data a client gets on load; nothing by default. */
    public class_2487 method_16887(class_7225.class_7874 registries) { return new class_2487(); }

    /** The packet that sends this block entity to clients; none by default. */
    public class_2596<?> method_38235() { return null; }
}

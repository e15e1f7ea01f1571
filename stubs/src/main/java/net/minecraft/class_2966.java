// Stand-in for Minecraft's bootstrap (intermediary class_2966); not the real game. Fills the registries with the
// game's own entries that this stand-in names.
package net.minecraft;

public final class class_2966 {
    private static volatile boolean done;

    private class_2966() {}

    public static synchronized void method_12851() {
        if (done) return;
        done = true;
        class_2246.field_10124.hashCode();
        class_1802.field_8162.hashCode();
        class_1299.field_6046.hashCode();
        class_2398.field_11207.hashCode();
        // Null while class_1294 or class_3417 itself is initializing and its registration got here first.
        java.util.Objects.hashCode(class_1294.field_5909);
        java.util.Objects.hashCode(class_3417.field_14627);
    }
}

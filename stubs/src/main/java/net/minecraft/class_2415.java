// Stand-in for Minecraft's block mirror (intermediary class_2415); not the real game.
package net.minecraft;

public enum class_2415 {
    field_11302, field_11300, field_11301;

    /** The direction mirrored: front to back (north-south swap) or left to right (east-west swap). */
    public class_2350 method_10343(class_2350 d) {
        if (this == field_11300 && (d == class_2350.field_11043 || d == class_2350.field_11035)) return d.method_10153();
        if (this == field_11301 && (d == class_2350.field_11039 || d == class_2350.field_11034)) return d.method_10153();
        return d;
    }

    /** The rotation that turns the direction where this mirror puts it. */
    public class_2470 method_10345(class_2350 d) {
        class_2350 target = method_10343(d);
        for (class_2470 r : class_2470.values()) if (r.method_10503(d) == target) return r;
        return class_2470.field_11467;
    }
}

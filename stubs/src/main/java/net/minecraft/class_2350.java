// Stand-in for Minecraft's direction (intermediary class_2350); not the real game.
package net.minecraft;

public enum class_2350 {
    field_11033("down", 0, -1, 0), field_11036("up", 0, 1, 0), field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1), field_11039("west", -1, 0, 0), field_11034("east", 1, 0, 0);

    private final String name;
    private final class_2382 vector;

    class_2350(String name, int x, int y, int z) { this.name = name; this.vector = new class_2382(x, y, z); }

    public class_2382 method_10163() { return vector; }
    public int method_10148() { return vector.method_10263(); }
    public int method_10164() { return vector.method_10264(); }
    public int method_10165() { return vector.method_10260(); }
    /** The yaw facing this way: south 0, west 90, north 180, east 270. */
    public float method_10144() {
        return switch (this) { case field_11035 -> 0; case field_11039 -> 90; case field_11043 -> 180; case field_11034 -> 270; default -> 0; };
    }

    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** Turned a quarter clockwise about the vertical axis (up and down stay). */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034; case field_11034 -> field_11035; case field_11035 -> field_11039; case field_11039 -> field_11043;
            // Up and down come back unchanged here, while Minecraft throws an
            // IllegalStateException for them.
            default -> this;
        };
    }

    @Override public String toString() { return name; }
}

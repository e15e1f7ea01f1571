// Stand-in for Minecraft's skin textures (not the real thing): a skin texture and the arm model it is drawn on.
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_7920 comp_1629) {
    /** Wide (four-pixel) or slim (three-pixel) arms. */
    public enum class_7920 {
        field_41122, field_41123
    }
}

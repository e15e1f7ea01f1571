// Stand-in for Minecraft's world chunk (not the real thing): only the world it belongs to, which a
// client mixin reads.
package net.minecraft;

public class class_2818 {
    private final class_1937 field_12858;

    public class_2818(class_1937 world) {
        field_12858 = world;
    }
}

// Stand-in for Minecraft's vertex formats (not the real thing): the two formats the client code
// names.
package net.minecraft;

public final class class_290 {
    public static final class_293 field_1584 = new class_293("particle");
    public static final class_293 field_1575 = new class_293("position_texture_color");

    private class_290() {
    }
}

// Stand-in for Minecraft's entity model layers (not the real thing): the layers the client code
// names, as plain ids.
package net.minecraft;

/**
 * One string here; Minecraft's layers pair an identifier with a layer name.
 */
public record class_5602(String name) {
    public static final class_5602 field_27577 = new class_5602("player");
    public static final class_5602 field_27581 = new class_5602("player_slim");
    public static final class_5602 field_27579 = new class_5602("player#inner_armor");
    public static final class_5602 field_27580 = new class_5602("player#outer_armor");
}

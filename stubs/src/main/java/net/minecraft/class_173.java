// Stand-in for Minecraft's loot context types (intermediary class_173); not the real game.
package net.minecraft;

public final class class_173 {
    public static final class_2960 field_1173 = class_2960.method_60656("entity");

    private class_173() {}
}

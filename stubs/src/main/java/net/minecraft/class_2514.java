// Stand-in for Minecraft's NBT number (intermediary class_2514); not the real game.
package net.minecraft;

public interface class_2514 extends class_2520 {
    Number method_10702();

    default double method_10697() { return method_10702().doubleValue(); }
    default byte method_10698() { return method_10702().byteValue(); }
}

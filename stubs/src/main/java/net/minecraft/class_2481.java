// Stand-in for Minecraft's NBT byte (intermediary class_2481); not the real game. Other number types are class_2514.Value.
package net.minecraft;

public final class class_2481 extends class_2514.Value {
    public class_2481(byte value) { super(value, (byte) 1); }
}

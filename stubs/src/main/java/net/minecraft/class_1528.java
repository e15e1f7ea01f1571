// Stand-in for Minecraft's the wither (intermediary class_1528); not the real game.
package net.minecraft;

public class class_1528 extends class_1588 {
    public class_1528(class_1299<? extends class_1528> type, class_1937 world) { super(type, world); }
}

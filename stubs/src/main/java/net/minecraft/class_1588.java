// Stand-in for Minecraft's hostile mob (intermediary class_1588); not the real game.
package net.minecraft;

public class class_1588 extends class_1314 implements class_1569 {
    public class_1588(class_1299<? extends class_1588> type, class_1937 world) { super(type, world); }
}

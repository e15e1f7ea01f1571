// Stand-in for Minecraft's arrow item (intermediary class_1744); not the real game.
package net.minecraft;

public class class_1744 extends class_1792 {
    public class_1744(class_1793 settings) { super(settings); }
}

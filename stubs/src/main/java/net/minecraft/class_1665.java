// Stand-in for Minecraft's persistent projectile (intermediary class_1665); not the real game. Has a damage value.
package net.minecraft;

public class class_1665 extends class_1676 {
    private double damage = 2.0;

    public class_1665(class_1299<? extends class_1665> type, class_1937 world) { super(type, world); }

    public void method_7438(double damage) { this.damage = damage; }
}

// Stand-in for Minecraft's status effect (intermediary class_1291); not the real game.
package net.minecraft;

public class class_1291 {
    public class_1291() {}

    /** Whether the effect acts at once rather than over time; none here does. */
    public boolean method_5573() { return false; }
}

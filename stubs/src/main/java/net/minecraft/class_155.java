// Stand-in for Minecraft's game constants (intermediary class_155); not the real game.
package net.minecraft;

public final class class_155 {
    private class_155() {}

    /** Sets up the constants before the game starts; nothing to do here. */
    public static void method_36208() {}
}

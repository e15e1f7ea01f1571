// Stand-in for Minecraft's bow item (intermediary class_1753); not the real game. Shooting makes an arrow.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753(class_1793 settings) { super(settings); }

    protected class_1676 method_57344(class_1937 world, class_1309 shooter, class_1799 weapon, class_1799 ammunition, boolean critical) {
        // Ignores the ammunition and the critical flag, unlike the game.
        return new class_1667(world, shooter);
    }
}

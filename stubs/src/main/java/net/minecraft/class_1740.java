// Stand-in for Minecraft's armour materials (intermediary class_1740); not the real game.
package net.minecraft;

public final class class_1740 {
    public static final class_6880<class_1741> field_7897 = class_6880.method_40223(new class_1741(15));

    private class_1740() {}
}

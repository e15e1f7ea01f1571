// Stand-in for Minecraft's enum property (intermediary class_2754); not the real game.
package net.minecraft;

import java.util.List;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    protected class_2754(String name, Class<T> type, List<T> values) { super(name, type, values); }

    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type, List<T> values) { return new class_2754<>(name, type, values); }
}

// Stand-in for Minecraft's arrow (intermediary class_1667); not the real game. May carry status effects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1667 extends class_1665 {
    private final List<class_1293> effects = new ArrayList<>();

    public class_1667(class_1299<? extends class_1667> type, class_1937 world) { super(type, world); }

    /** An arrow shot by the shooter from its eyes. */
    public class_1667(class_1937 world, class_1309 shooter) {
        this(class_1299.field_6122, world);
        method_7432(shooter);
        // Starts exactly at eye height, where the game starts arrows 0.1 below it.
        method_33574(shooter.method_33571());
    }

    public void method_7463(class_1293 effect) { effects.add(effect); }
}

// Stand-in for Minecraft's goal selector (intermediary class_1355); not the real game. Holds a mob's goals by priority.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class class_1355 {
    /**
     * Goals are only stored; this selector never ticks or starts them.
     */
    private final Set<class_4135> goals = new LinkedHashSet<>();

    public void method_6277(int priority, class_1352 goal) { goals.add(new class_4135(priority, goal)); }
    public void method_6280(class_1352 goal) { goals.removeIf(g -> g.method_19058() == goal); }
    public void method_35113(Predicate<class_1352> which) { goals.removeIf(g -> which.test(g.method_19058())); }
    public Set<class_4135> method_35115() { return goals; }
}

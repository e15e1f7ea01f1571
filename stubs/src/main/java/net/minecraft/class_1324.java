// Stand-in for Minecraft's attribute instance (intermediary class_1324); not the real game. A base value and modifiers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class class_1324 {
    private final class_6880<class_1320> attribute;
    private final Consumer<class_1324> onUpdate;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private double base;

    public class_1324(class_6880<class_1320> attribute, Consumer<class_1324> onUpdate) {
        this.attribute = attribute;
        this.onUpdate = onUpdate;
        this.base = attribute.comp_349().defaultValue();
    }

    public double method_6201() { return base; }
    public void method_6192(double value) { base = value; onUpdate.accept(this); }

    /**
     * Here a modifier with an id already present replaces the old one; the game throws instead.
     */
    public void method_26835(class_1322 modifier) { modifiers.put(modifier.comp_2447(), modifier); onUpdate.accept(this); }
    public boolean method_6200(class_2960 id) { boolean had = modifiers.remove(id) != null; onUpdate.accept(this); return had; }

    /** Base plus added values, times the base multipliers, times each total multiplier. */
    public double method_6194() {
        double value = base;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6328) value += m.comp_2449();
        double result = value;
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6330) result += value * m.comp_2449();
        for (class_1322 m : modifiers.values()) if (m.comp_2450() == class_1322.class_1323.field_6331) result *= 1 + m.comp_2449();
        // This result is not clamped; the game clamps it to the attribute's range.
        return result;
    }
}

// Stand-in for Minecraft's item cooldowns (intermediary class_1796); not the real game. Ticks left per item.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private final Map<class_1792, int[]> cooldowns = new HashMap<>();
    private int tick;

    public void method_7906(class_1792 item, int ticks) { cooldowns.put(item, new int[] {tick, tick + ticks}); }

    /** The part of the cooldown still left, 1 at the start and 0 once over. */
    public float method_7905(class_1792 item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0;
        float total = c[1] - c[0], left = c[1] - (tick + partialTick);
        return total <= 0 ? 0 : Math.max(0, Math.min(1, left / total));
    }

    void tick() {
        tick++;
        cooldowns.values().removeIf(c -> c[1] <= tick);
    }
}

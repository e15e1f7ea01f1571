// Stand-in for Minecraft's particle manager (not the real thing): added particles are kept per
// texture sheet, and a group's cap is kept.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class class_702 {
    protected class_638 field_3834;
    private final Map<class_3999, Queue<class_703>> field_3830 = new HashMap<>();

    public void method_3058(class_703 particle) {
        var group = particle.method_34019();
        if (group.isPresent() && field_3830.values().stream().flatMap(Queue::stream)
                .filter(p -> p.method_34019().equals(group)).count() >= group.get().maxCount()) return;
        // Queued at once and without a cap; Minecraft adds it on the next tick to capped per-sheet
        // queues.
        field_3830.computeIfAbsent(particle.method_18122(), sheet -> new ArrayDeque<>()).add(particle);
    }
}

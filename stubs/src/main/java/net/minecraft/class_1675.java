// Stand-in for Minecraft's projectile helpers (intermediary class_1675); not the real game.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {}

    /** What the entity's motion this tick runs into first: a block, an entity that passes the test, or a miss. */
    public static class_239 method_49997(class_1297 entity, Predicate<class_1297> test) {
        class_243 start = entity.method_19538(), end = start.method_1019(entity.method_18798());
        class_239 block = entity.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
        if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();
        class_238 sweep = new class_238(start, end).method_1014(0.3);
        class_1297 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1297 other : entity.method_37908().method_8335(entity, sweep)) {
            if (!test.test(other)) continue;
            double d = other.method_19538().method_1025(start);
            if (d < bestDistance) { best = other; bestDistance = d; }
        }
        // The nearest entity is chosen by its position, which also becomes the hit point, where
        // the game uses the point at which the motion meets each box.
        return best != null ? new class_3966(best, best.method_19538()) : block;
    }
}

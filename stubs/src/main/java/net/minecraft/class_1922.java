// Stand-in for Minecraft's block view (intermediary class_1922); not the real game.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);
    class_2586 method_8321(class_2338 pos);

    /** The first non-empty block cell on the segment, or a miss at its end. */
    default class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750(), end = context.method_17747(), step = end.method_1020(start);
        // Samples eight points per block and hits any non-air cell whole; Minecraft walks the
        // cells exactly and tests block shapes.
        int n = (int) Math.ceil(step.method_1033() * 8);
        class_2338 last = null;
        for (int i = 0; i <= n; i++) {
            class_243 p = n == 0 ? start : start.method_1019(step.method_1021(i / (double) n));
            class_2338 pos = class_2338.method_49638(p);
            if (pos.equals(last)) continue;
            last = pos;
            if (!method_8320(pos).method_26215()) {
                class_243 d = p.method_1020(class_243.method_24953(pos));
                double ax = Math.abs(d.field_1352), ay = Math.abs(d.field_1351), az = Math.abs(d.field_1350);
                class_2350 side = ay >= ax && ay >= az ? (d.field_1351 > 0 ? class_2350.field_11036 : class_2350.field_11033)
                        : ax >= az ? (d.field_1352 > 0 ? class_2350.field_11034 : class_2350.field_11039)
                        : (d.field_1350 > 0 ? class_2350.field_11035 : class_2350.field_11043);
                return new class_3965(p, side, pos, false);
            }
        }
        // A miss always has side up here.
        return new class_3965(end, class_2350.field_11036, class_2338.method_49638(end), true);
    }
}

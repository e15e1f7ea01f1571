// Stand-in for Minecraft's grid layout widget (not the real thing): it keeps widgets by row and
// column.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_7845 {
    public final Map<class_339, int[]> cells = new LinkedHashMap<>();

    public <T extends class_339> T method_46452(T widget, int row, int column) {
        cells.put(widget, new int[]{row, column});
        return widget;
    }
}

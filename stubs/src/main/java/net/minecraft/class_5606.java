// Stand-in for Minecraft's model part builder (not the real thing): it collects cuboids, each
// {x, y, z, width, height, depth}; texture offsets and mirroring are not modelled.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    final List<float[]> cuboids = new ArrayList<>();

    public static class_5606 method_32108() {
        return new class_5606();
    }

    /**
     * Ignored here, as is the mirror flag; Minecraft applies both to cuboids added afterwards.
     */
    public class_5606 method_32101(int u, int v) {
        return this;
    }

    public class_5606 method_32106(boolean mirror) {
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float width, float height, float depth) {
        cuboids.add(new float[]{x, y, z, width, height, depth});
        return this;
    }
}

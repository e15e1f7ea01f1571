// Stand-in for Minecraft's render tick counter (not the real thing): this host draws no frames, so
// every frame falls on a whole tick.
package net.minecraft;

public class class_9779 {
    public float method_60637(boolean ignoreFreeze) {
        return 0f;
    }

    public float method_60636() {
        return 1f;
    }
}

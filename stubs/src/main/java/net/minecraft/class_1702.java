// Stand-in for Minecraft's hunger manager (intermediary class_1702); not the real game. Food level, saturation and exhaustion (nothing wears them down here).
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private float exhaustion;

    public int method_7586() { return foodLevel; }
    public void method_7580(int level) { foodLevel = level; }
    public float method_7589() { return saturation; }
    public void method_7581(float value) { saturation = value; }
    public void method_7584(class_2487 nbt) {
        // Reads all three keys unconditionally, where the game reads them only when foodLevel is
        // present.
        foodLevel = nbt.method_10550("foodLevel");
        saturation = nbt.method_10583("foodSaturationLevel");
        exhaustion = nbt.method_10583("foodExhaustionLevel");
    }

    public void method_7582(class_2487 nbt) {
        nbt.method_10569("foodLevel", foodLevel);
        nbt.method_10548("foodSaturationLevel", saturation);
        nbt.method_10548("foodExhaustionLevel", exhaustion);
    }
}

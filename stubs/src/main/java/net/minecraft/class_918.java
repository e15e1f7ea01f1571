// Stand-in for Minecraft's item renderer (not the real thing): rendering an item draws nothing.
package net.minecraft;

public class class_918 {
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 consumers, class_1937 world, int seed) {
    }
}

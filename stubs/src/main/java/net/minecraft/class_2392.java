// Stand-in for Minecraft's item particle effect (not the real thing): the stack the particles show.
package net.minecraft;

public class class_2392 implements class_2394 {
    private final class_1799 stack;

    public class_2392(class_1799 stack) {
        this.stack = stack;
    }

    public class_1799 method_10289() {
        return stack;
    }
}

// Stand-in for Minecraft's item placement context (intermediary class_1750); not the real game. Places in front of
// the clicked face unless the clicked block is air.
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placement;

    public class_1750(class_1838 context) {
        super(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.method_30344());
        class_2338 clicked = context.method_8037();
        // Keeps the clicked position only for air, where the game does so for any replaceable
        // block.
        placement = context.method_8045().method_8320(clicked).method_26215() ? clicked : clicked.method_10093(context.method_8038());
    }

    @Override public class_2338 method_8037() { return placement; }
}

// Stand-in for Minecraft's block item (intermediary class_1747); not the real game. An item that stands for a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1793 settings) {
        super(settings);
        this.block = block;
        BLOCK_ITEMS.put(block, this);
    }

    public class_2248 method_7711() { return block; }

    /** Places the block in front of the clicked face, as its placement state says, and uses one item. */
    @Override public class_1269 method_7884(class_1838 context) {
        class_1750 placement = new class_1750(context);
        class_1937 world = context.method_8045();
        class_2338 pos = placement.method_8037();
        // Only air is replaced, where the game also places into replaceable blocks and checks for
        // entities in the way.
        if (!world.method_8320(pos).method_26215()) return class_1269.field_5814;
        class_2680 state = block.method_9605(placement);
        if (state == null) return class_1269.field_5814;
        world.method_8652(pos, state, 3);
        block.method_9567(world, pos, state, context.method_8036(), context.method_8041());
        if (context.method_8036() == null || !context.method_8036().method_7337()) context.method_8041().method_7934(1);
        return class_1269.field_5812;
    }
}

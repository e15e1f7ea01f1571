// Stand-in for Minecraft's item scattering (intermediary class_1264); not the real game. Drops an inventory's stacks.
package net.minecraft;

public final class class_1264 {
    private class_1264() {}

    public static void method_5451(class_1937 world, class_2338 pos, class_1263 inventory) {
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) continue;
            // Each stack drops whole at the block centre; the game splits stacks and scatters
            // them.
            world.method_8649(new class_1542(world, pos.method_10263() + .5, pos.method_10264() + .5, pos.method_10260() + .5, stack.method_7972()));
        }
    }
}

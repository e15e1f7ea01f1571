// Stand-in for Minecraft's inventory (intermediary class_1263); not the real game. Numbered slots of stacks.
package net.minecraft;

public interface class_1263 {
    int method_5439();
    boolean method_5442();
    class_1799 method_5438(int slot);
    class_1799 method_5434(int slot, int amount);
    class_1799 method_5441(int slot);
    void method_5447(int slot, class_1799 stack);
    void method_5431();
    boolean method_5443(class_1657 player);
    void method_5448();

    default boolean method_5437(int slot, class_1799 stack) { return true; }
    default int method_5444() { return 64; }

    /** Whether the player is close enough to the block entity (and it is still in its world) to use it. */
    static boolean method_49105(class_2586 blockEntity, class_1657 player) {
        class_1937 world = blockEntity.method_10997();
        if (world == null || world.method_8321(blockEntity.method_11016()) != blockEntity) return false;
        return player.method_5707(class_243.method_24953(blockEntity.method_11016())) <= 64.0;
    }
}

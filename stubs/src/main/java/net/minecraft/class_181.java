// Stand-in for Minecraft's loot context parameters (intermediary class_181); not the real game.
package net.minecraft;

public final class class_181 {
    public static final class_169<class_1297> field_1226 = of("this_entity");
    public static final class_169<class_1657> field_1233 = of("last_damage_player");
    public static final class_169<class_1282> field_1231 = of("damage_source");
    public static final class_169<class_1297> field_1230 = of("attacking_entity");
    public static final class_169<class_1297> field_1227 = of("direct_attacking_entity");
    public static final class_169<class_243> field_24424 = of("origin");
    public static final class_169<class_2586> field_1228 = of("block_entity");

    private class_181() {}

    private static <T> class_169<T> of(String id) { return new class_169<>(class_2960.method_60656(id)); }
}

// Stand-in for Minecraft's blocks (intermediary class_2246); not the real game. The blocks the project names,
// registered under vanilla ids.
package net.minecraft;

import java.util.function.Function;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", class_2189::new, 0);
    public static final class_2248 field_10340 = register("stone", class_2248::new, 1.5f);
    public static final class_2248 field_10219 = register("grass_block", class_2248::new, 0.6f);
    public static final class_2248 field_10566 = register("dirt", class_2248::new, 0.5f);
    public static final class_2248 field_9987 = register("bedrock", class_2248::new, -1);
    /**
     * Oak log is a plain block here, without the axis property of Minecraft's log.
     */
    public static final class_2248 field_10431 = register("oak_log", class_2248::new, 2);
    public static final class_2248 field_10503 = register("oak_leaves", class_2397::new, 0.2f);
    public static final class_2248 field_10034 = register("chest", class_2281::new, 2.5f);
    public static final class_2248 field_10174 = register("sea_lantern", class_2248::new, 0.3f);
    public static final class_2248 field_10271 = register("quartz_block", class_2248::new, 0.8f);
    public static final class_2248 field_27159 = register("amethyst_block", class_2248::new, 1.5f);
    public static final class_2248 field_9978 = register("smooth_stone", class_2248::new, 2);
    public static final class_2248 field_23868 = register("blackstone", class_2248::new, 1.5f);
    public static final class_2248 field_16329 = register("smithing_table", class_2248::new, 2.5f);
    public static final class_2248 field_10308 = register("red_wool", class_2248::new, 0.8f);
    public static final class_2248 field_10206 = register("yellow_wool", class_2248::new, 0.8f);
    public static final class_2248 field_10421 = register("light_blue_wool", class_2248::new, 0.8f);
    public static final class_2248 field_10210 = register("lime_wool", class_2248::new, 0.8f);

    private class_2246() {}

    private static class_2248 register(String id, Function<class_4970.class_2251, class_2248> factory, float hardness) {
        // Blast resistance equals hardness, except 3600000 for unbreakable blocks; Minecraft gives
        // some blocks more, stone for one having 6.
        class_4970.class_2251 settings = class_4970.class_2251.method_9637().method_9629(hardness, hardness < 0 ? 3600000 : hardness);
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), factory.apply(settings));
    }
}

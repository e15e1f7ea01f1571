// Stand-in for Minecraft's items (intermediary class_1802); not the real game. The items the project names,
// plus an item for each block of class_2246, registered under vanilla ids.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    /**
     * These are plain items; in Minecraft the crafting table and ice are block items, bread is
     * food and the buckets hold fluids.
     */
    public static final class_1792 field_8465 = register("crafting_table", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8187 = register("lava_bucket", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8705 = register("water_bucket", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8426 = register("ice", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8279 = register("bread", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8317 = register("wheat_seeds", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_17535 = register("sweet_berries", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_27063 = register("amethyst_shard", new class_1792(new class_1792.class_1793()));

    static {
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            if (block != class_2246.field_10124 && id.method_12836().equals("minecraft") && !class_7923.field_41178.method_10250(id))
                register(id.method_12832(), new class_1747(block, new class_1792.class_1793()));
        }
    }

    private class_1802() {}

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }
}

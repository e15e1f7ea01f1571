// Stand-in for Minecraft's particle types (intermediary class_2398); not the real game. Registered under vanilla ids.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11207 = register("end_rod");
    public static final class_2400 field_11215 = register("firework");
    public static final class_2400 field_11220 = register("happy_villager");
    public static final class_2400 field_11214 = register("enchant");
    public static final class_2400 field_11248 = register("flash");
    public static final class_2400 field_23190 = register("soul");
    public static final class_2400 field_29644 = register("glow");

    /** Reads {"type": id, ...}: a simple type is its own effect; the types registered here take no options. */
    public static final com.mojang.serialization.Codec<class_2394> field_25125 = new com.mojang.serialization.Codec<>() {
        @Override public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_2394 effect) {
            class_2960 id = class_7923.field_41180.method_10221(effect);
            return id == null ? com.mojang.serialization.DataResult.error(() -> "Unregistered particle")
                    : com.mojang.serialization.DataResult.success(ops.createMap(java.util.Map.of("type", ops.createString(id.toString()))));
        }

        @Override public <T> com.mojang.serialization.DataResult<class_2394> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            T type = ops.getMapValues(input).result().map(m -> m.get("type")).orElse(null);
            class_2960 id = type == null ? null : ops.getStringValue(type).result().map(class_2960::method_12829).orElse(null);
            Object value = id == null ? null : class_7923.field_41180.method_10223(id);
            return value instanceof class_2400 simple ? com.mojang.serialization.DataResult.success(simple)
                    : com.mojang.serialization.DataResult.error(() -> "Unknown or unsupported particle type: " + id);
        }
    };

    private class_2398() {}

    private static class_2400 register(String id) { return class_2378.method_10230(class_7923.field_41180, class_2960.method_60656(id), new class_2400()); }
}

// Stand-in for Minecraft's entity type (intermediary class_1299); not the real game. Makes entities of one kind.
package net.minecraft;

import java.util.Optional;

@SuppressWarnings("unchecked")
public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = register("player", new class_1300<class_1657>((t, w) -> null, class_1311.field_17715).method_17687(0.6f, 1.8f));
    public static final class_1299<class_1542> field_6052 = register("item", new class_1300<class_1542>((t, w) -> new class_1542(t, w), class_1311.field_17715).method_17687(0.25f, 0.25f));
    public static final class_1299<class_1667> field_6122 = register("arrow", new class_1300<class_1667>((t, w) -> new class_1667(t, w), class_1311.field_17715).method_17687(0.5f, 0.5f));
    /**
     * These four kinds make plain class_1588 mobs in this stub, whereas the game builds each of
     * them with its own mob class.
     */
    public static final class_1299<class_1588> field_6051 = register("zombie", new class_1300<>(class_1588::new, class_1311.field_6302).method_17687(0.6f, 1.95f));
    public static final class_1299<class_1588> field_6137 = register("skeleton", new class_1300<>(class_1588::new, class_1311.field_6302).method_17687(0.6f, 1.99f));
    public static final class_1299<class_1588> field_6079 = register("spider", new class_1300<>(class_1588::new, class_1311.field_6302).method_17687(1.4f, 0.9f));
    public static final class_1299<class_1588> field_6046 = register("creeper", new class_1300<>(class_1588::new, class_1311.field_6302).method_17687(0.6f, 1.7f));
    public static final class_1299<class_1564> field_6090 = register("evoker", new class_1300<>(class_1564::new, class_1311.field_6302).method_17687(0.6f, 1.95f));

    private final class_4049<T> factory;
    private final class_1311 group;
    private final class_4048 dimensions;

    public class_1299(class_4049<T> factory, class_1311 group, class_4048 dimensions) {
        this.factory = factory;
        this.group = group;
        this.dimensions = dimensions;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_1300<T> builder) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), builder.method_5905(id));
    }

    /** A new entity of this type in the world, or null when this type cannot be made so. */
    public T method_5883(class_1937 world) { return factory.create(this, world); }

    public class_4048 method_18386() { return dimensions; }

    public class_2960 id() { return class_7923.field_41177.method_10221(this); }

    public String method_5882() { class_2960 id = id(); return id == null ? "entity.unregistered" : "entity." + id.method_12836() + "." + id.method_12832(); }
    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); }

    /** The loot table key "namespace:entities/path". */
    public class_5321<class_52> method_16351() {
        class_2960 id = id();
        return class_5321.method_29179(class_7924.field_50079, class_2960.method_60655(id.method_12836(), "entities/" + id.method_12832()));
    }

    public class_6880.class_6883<class_1299<?>> method_40124() {
        Optional<class_6880.class_6883<class_1299<?>>> entry = class_7923.field_41177.method_55841(id());
        return entry.orElseThrow();
    }

    @Override public String toString() { class_2960 id = id(); return id == null ? super.toString() : id.toString(); }

    /** Makes an entity of a type in a world. The type is raw, so constructors taking any type of their class fit. */
    @FunctionalInterface
    @SuppressWarnings("rawtypes")
    public interface class_4049<T extends class_1297> {
        T create(class_1299 type, class_1937 world);
    }

    /** Builds an entity type. */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 group;
        private class_4048 dimensions = new class_4048(0.6f, 1.8f);

        private class_1300(class_4049<T> factory, class_1311 group) { this.factory = factory; this.group = group; }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 group) { return new class_1300<>(factory, group); }

        public class_1300<T> method_17687(float width, float height) { dimensions = new class_4048(width, height); return this; }
        /**
         * The range is ignored here, and so is the interval given to method_27300; the game's
         * builder stores both for entity tracking.
         */
        public class_1300<T> method_27299(int range) { return this; }
        /** Not summonable by command; nothing summons here. */
        public class_1300<T> method_5904() { return this; }
        /** Immune to fire; nothing burns here. */
        public class_1300<T> method_5901() { return this; }
        public class_1300<T> method_27300(int interval) { return this; }

        public class_1299<T> method_5905(String id) { return new class_1299<>(factory, group, dimensions); }
    }
}

// Stand-in for Minecraft's data tracker (intermediary class_2945); not the real game. The tracked values of one entity.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT = new java.util.concurrent.atomic.AtomicInteger();

    private final class_1297 owner;
    private final Map<Integer, Object> values;

    private class_2945(class_1297 owner, Map<Integer, Object> values) { this.owner = owner; this.values = values; }

    /** A new key; every key gets its own number. */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> type, class_2941<T> handler) {
        // One global counter numbers keys here, while Minecraft numbers them per entity class,
        // following on from the superclass, and throws past 254.
        return new class_2940<>(NEXT.getAndIncrement(), handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!values.containsKey(key.comp_2327())) throw new IllegalArgumentException("Unknown tracked data " + key);
        return (T) values.get(key.comp_2327());
    }

    /** Sets the value and tells the entity when it changed. */
    public <T> void method_12778(class_2940<T> key, T value) {
        Object old = values.put(key.comp_2327(), value);
        if (!java.util.Objects.equals(old, value)) owner.method_5674(key);
    }

    public static class class_9222 {
        private final class_1297 owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(class_1297 owner) { this.owner = owner; }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (values.containsKey(key.comp_2327())) throw new IllegalArgumentException("Duplicate tracked data " + key);
            values.put(key.comp_2327(), value);
            return this;
        }

        public class_2945 method_56911() { return new class_2945(owner, values); }
    }
}

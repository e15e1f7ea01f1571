// Stand-in for Minecraft's state manager (intermediary class_2689); not the real game. The properties of a block
// and its states, one shared object per combination of values.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S> {
    /** Makes a state of the owner from its property values. */
    @FunctionalInterface
    public interface Factory<O, S> { S create(O owner, Map<class_2769<?>, Comparable<?>> values, class_2689<O, S> manager); }

    private final O owner;
    private final List<class_2769<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<class_2769<?>, Comparable<?>>, S> states = new HashMap<>();

    private class_2689(O owner, List<class_2769<?>> properties, Factory<O, S> factory) { this.owner = owner; this.properties = properties; this.factory = factory; }


    /** The state with each property at its first value. */
    public S method_11664() {
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> p : properties) values.put(p, p.method_11898().iterator().next());
        return state(values);
    }

    /** The one state for these values. */
    public synchronized S state(Map<class_2769<?>, Comparable<?>> values) {
        // States are made on first request in this stub; Minecraft's manager builds every
        // combination of values when it is built.
        return states.computeIfAbsent(Map.copyOf(values), v -> factory.create(owner, v, this));
    }

    /** Collects the properties of a block. */
    public static class class_2690<O, S> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) { this.owner = owner; }

        public class_2690<O, S> method_11667(class_2769<?>... added) {
            // A property that is already there is skipped without a word; Minecraft's builder
            // throws on a duplicate property name.
            for (class_2769<?> p : added) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        public class_2689<O, S> method_11668(Factory<O, S> factory) { return new class_2689<>(owner, List.copyOf(properties), factory); }
    }
}

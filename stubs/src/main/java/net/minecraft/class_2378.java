// Stand-in for Minecraft's registry (intermediary class_2378); not the real game. Maps ids to values both ways.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    private final class_2960 defaultId;

    public class_2378(class_5321<? extends class_2378<T>> key) { this(key, null); }

    /** A registry that answers an unknown id with the entry under defaultId, as the item and block registries answer air. */
    public class_2378(class_5321<? extends class_2378<T>> key, class_2960 defaultId) { this.key = key; this.defaultId = defaultId; }

    public class_5321<? extends class_2378<T>> method_30517() { return key; }

    /** Registers the value under the id and returns it. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        class_6880.class_6883<V> entry = new class_6880.class_6883<>(class_5321.method_29179(registry.key, id), value);
        // A later value under the same id replaces the earlier one, and registering never fails.
        // Minecraft's registry throws on duplicate ids and once it is frozen.
        registry.byId.put(id, entry);
        registry.byValue.put(value, entry);
        return value;
    }

    /** The value under the id, else the default entry's, else null. */
    public T method_10223(class_2960 id) {
        class_2966.method_12851();
        class_6880.class_6883<T> entry = byId.getOrDefault(id, defaultId == null ? null : byId.get(defaultId));
        return entry == null ? null : entry.comp_349();
    }


    /** The id of the value, or null when it is not registered. */
    public class_2960 method_10221(T value) {
        class_2966.method_12851();
        // Unregistered values give null even when a default id is set, while Minecraft's defaulted
        // registries answer with the default id.
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry == null ? null : entry.key().method_29177();
    }

    public boolean method_10250(class_2960 id) { class_2966.method_12851(); return byId.containsKey(id); }

    public Set<class_2960> method_10235() { class_2966.method_12851(); return byId.keySet(); }

    public Optional<class_6880.class_6883<T>> method_55841(class_2960 id) { class_2966.method_12851(); return Optional.ofNullable(byId.get(id)); }

    /** The entry of a value: its registered entry, or a direct one. */
    public class_6880<T> method_47983(T value) {
        class_2966.method_12851();
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry != null ? entry : class_6880.method_40223(value);
    }

    public Stream<T> method_10220() { class_2966.method_12851(); return byId.values().stream().map(class_6880.class_6883::comp_349); }

    @Override public Iterator<T> iterator() { return method_10220().iterator(); }
}

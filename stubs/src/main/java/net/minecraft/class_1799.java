// Stand-in for Minecraft's item stack (intermediary class_1799); not the real game. An item, a count and components.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    /** Saves the item id, the count and each saved component under its type's id; an empty stack is refused. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) return DataResult.error(() -> "Item must not be minecraft:air");
            Map<String, T> components = new LinkedHashMap<>();
            // Writes every component the stack holds, defaults included, where the game writes
            // only the changes from the item's defaults and marks removed ones with a leading "!".
            for (Map.Entry<class_9331<?>, Object> e : stack.components.entrySet()) {
                class_2960 id = class_7923.field_49658.method_10221(e.getKey());
                Codec codec = e.getKey().method_57875();
                if (id == null || codec == null) continue;
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.result().isEmpty()) return DataResult.error(() -> "Component " + id + ": " + value.error().orElse(""));
                components.put(id.toString(), value.result().get());
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(class_7923.field_41178.method_10221(stack.method_7909()).toString()));
            map.put("count", ops.createNumeric(stack.count));
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMapValues(input).result().orElse(null);
            if (map == null || !map.containsKey("id")) return DataResult.error(() -> "Not an item stack: " + input);
            class_2960 id = ops.getStringValue(map.get("id")).result().map(class_2960::method_12829).orElse(null);
            class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) return DataResult.error(() -> "Unknown item: " + id);
            // Any count is accepted and a non-numeric one becomes 1, where the game's codec
            // requires 1 to 99.
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
            class_1799 stack = new class_1799(item, count);
            if (map.containsKey("components")) {
                for (Map.Entry<String, T> e : ops.getMapValues(map.get("components")).result().orElse(Map.of()).entrySet()) {
                    class_9331 type = class_7923.field_49658.method_10223(class_2960.method_12829(e.getKey()));
                    if (type == null || type.method_57875() == null) return DataResult.error(() -> "Unknown component: " + e.getKey());
                    DataResult<?> value = type.method_57875().parse(ops, e.getValue());
                    if (value.result().isEmpty()) return DataResult.error(() -> "Component " + e.getKey() + ": " + value.error().orElse(""));
                    stack.components.put(type, value.result().get());
                }
            }
            return DataResult.success(stack);
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
        if (this.item != null) components.putAll(this.item.defaults());
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public boolean method_31574(class_1792 other) { return method_7909() == other; }
    public boolean method_31573(class_6862<class_1792> tag) { return tag.method_40226(method_7909()); }
    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { this.count = count; }
    public void method_7933(int n) { count += n; }
    public void method_7934(int n) { count -= n; }
    public int method_7914() { return method_57825(class_9334.field_50071, method_7909().method_7882()); }

    public int method_7919() { return method_57825(class_9334.field_49629, 0); }
    /**
     * Only kept from going below 0, where the game also caps it at the maximum damage.
     */
    public void method_7974(int damage) { method_57379(class_9334.field_49629, Math.max(0, damage)); }
    public int method_7936() { return method_57825(class_9334.field_50072, 0); }
    /**
     * Only a maximum damage above zero counts, where the game also needs a damage component and no
     * unbreakable component.
     */
    public boolean method_7963() { return method_7936() > 0; }

    /** Wears the stack by amount; when worn through it is used up. */
    public void method_7970(int amount, class_1309 user, class_1304 slot) {
        if (!method_7963() || user instanceof class_1657 p && p.method_7337()) return;
        // The full amount is added, where the game first lets enchantments such as Unbreaking
        // reduce it.
        int damage = method_7919() + amount;
        method_7974(damage);
        if (damage >= method_7936()) { method_7934(1); method_7974(0); }
    }

    public <T> T method_57824(class_9331<? extends T> type) { @SuppressWarnings("unchecked") T v = (T) components.get(type); return v; }
    public <T> T method_57825(class_9331<? extends T> type, T fallback) { T v = method_57824(type); return v != null ? v : fallback; }
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); }
    public <T> T method_57379(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }
    public <T> T method_57381(class_9331<? extends T> type) { @SuppressWarnings("unchecked") T old = (T) components.remove(type); return old; }

    /** A copy of the components. */
    public Map<class_9331<?>, Object> method_57353() { return new HashMap<>(components); }
    public void method_57365(Map<class_9331<?>, Object> values) { components.putAll(values); }

    public class_1799 method_7972() { return method_46651(count); }
    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    /** A stack of another item with this stack's components. */
    public class_1799 method_56701(class_1935 other, int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(other, count);
        // Copies all components, the old item's defaults included, over the new item's defaults,
        // where the game carries over only the changes from the old item's defaults.
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to n from this stack into a new one. */
    public class_1799 method_7971(int n) {
        int taken = Math.min(n, method_7947());
        class_1799 part = method_46651(taken);
        method_7934(taken);
        return part;
    }

    public class_2561 method_7964() {
        Object name = components.get(class_9334.field_49631);
        return name instanceof class_2561 t ? t : method_7909().method_7864(this);
    }

    public boolean method_7951(class_2680 state) { return method_7909().method_58405(this, state); }
    public float method_7924(class_2680 state) { return method_7909().method_58404(this, state); }
    public class_1839 method_7976() { return method_7909().method_7853(this); }

    /** Same item, count and components. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    /** Same item and components. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.method_7909() == b.method_7909() && Objects.equals(a.components, b.components);
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}

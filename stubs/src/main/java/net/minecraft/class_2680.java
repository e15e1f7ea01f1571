// Stand-in for Minecraft's block state (intermediary class_2680); not the real game. A block and its property values.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2680 extends class_4970.class_4971 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;
    private final class_2689<class_2248, class_2680> manager;

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values, class_2689<class_2248, class_2680> manager) {
        this.block = block;
        this.values = values;
        this.manager = manager;
    }

    public class_2248 method_26204() { return block; }
    public boolean method_27852(class_2248 other) { return block == other; }
    public boolean method_26215() { return block.isAir(); }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.method_11902().cast(v);
    }


    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<class_2769<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return manager.state(next);
    }

    /** The state with the property at its next value. */
    public <T extends Comparable<T>> class_2680 method_28493(class_2769<T> property) {
        List<T> all = new ArrayList<>(property.method_11898());
        return method_11657(property, all.get((all.indexOf(method_11654(property)) + 1) % all.size()));
    }


    public boolean method_26164(class_6862<class_2248> tag) { return tag.method_40226(block); }
    public float method_26214(class_1922 world, class_2338 pos) { return block.method_36555(); }
    /** Whether harvesting needs the right tool; no block of this host says so. */
    public boolean method_29291() { return false; }
    public int method_26213() { return block.settings().luminance(this); }
    public boolean method_26212(class_1922 world, class_2338 pos) { return !method_26215() && block.settings().opaque(); }
    /**
     * Always the empty fluid state here; Minecraft's state gives the block's fluid, such as water
     * for a water or waterlogged block.
     */
    public class_3610 method_26227() { return class_3610.EMPTY; }
    public class_2498 method_26231() { return block.method_9573(this); }
    /**
     * This shape and the next pass null as the shape context, where Minecraft passes its absent
     * context.
     */
    public class_265 method_26218(class_1922 world, class_2338 pos) { return block.method_9530(this, world, pos, null); }
    public class_265 method_26220(class_1922 world, class_2338 pos) { return block.method_9549(this, world, pos, null); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k.method_11899()).append('=').append(v));
            b.append(']');
        }
        return b.toString();
    }
}

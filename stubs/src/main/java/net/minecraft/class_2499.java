// Stand-in for Minecraft's NBT list (intermediary class_2499); not the real game.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    @Override public class_2520 get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    @Override public class_2520 set(int index, class_2520 value) { return values.set(index, value); }
    @Override public void add(int index, class_2520 value) { values.add(index, value); }
    @Override public class_2520 remove(int index) { return values.remove(index); }

    /** The compound at the index, or an empty one. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    @Override public byte method_10711() { return 9; }
    @Override public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 v : values) copy.add(v.method_10707());
        return copy;
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) b.append(i > 0 ? "," : "").append(values.get(i));
        return b.append(']').toString();
    }
}

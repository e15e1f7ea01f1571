// Stand-in for Minecraft's defaulted list (intermediary class_2371); not the real game. A list that clears to a default.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> values;
    private final E fallback;

    private class_2371(List<E> values, E fallback) { this.values = values; this.fallback = fallback; }

    /** A list of the size filled with the default, which cannot grow or shrink. */
    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E fallback) {
        Object[] filled = new Object[size];
        Arrays.fill(filled, fallback);
        return new class_2371<>(Arrays.asList((E[]) filled), fallback);
    }

    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>(), null); }

    @Override public E get(int index) { return values.get(index); }
    @Override public E set(int index, E value) { return values.set(index, value); }
    @Override public void add(int index, E value) { values.add(index, value); }
    @Override public E remove(int index) { return values.remove(index); }
    @Override public int size() { return values.size(); }
    @Override public void clear() { if (fallback == null) values.clear(); else for (int i = 0; i < size(); i++) set(i, fallback); }
}

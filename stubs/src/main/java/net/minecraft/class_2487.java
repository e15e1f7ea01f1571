// Stand-in for Minecraft's NBT compound (intermediary class_2487); not the real game. A map from keys to elements.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> values = new LinkedHashMap<>();

    public class_2520 method_10566(String key, class_2520 value) { return values.put(key, value); }
    public void method_10567(String key, byte value) { values.put(key, new class_2481(value)); }
    public void method_10569(String key, int value) { values.put(key, new class_2514.Value(value, (byte) 3)); }
    public void method_10544(String key, long value) { values.put(key, new class_2514.Value(value, (byte) 4)); }
    public void method_10548(String key, float value) { values.put(key, new class_2514.Value(value, (byte) 5)); }
    public void method_10549(String key, double value) { values.put(key, new class_2514.Value(value, (byte) 6)); }
    public void method_10556(String key, boolean value) { method_10567(key, (byte) (value ? 1 : 0)); }
    public void method_10582(String key, String value) { values.put(key, class_2519.method_23256(value)); }
    /**
     * Keeps the UUID as its string form, and the getter below parses that string, giving null when
     * the value is missing or does not parse; Minecraft's compound stores a UUID as an int array
     * of four ints, and its getter throws on a wrong value.
     */
    public void method_25927(String key, UUID value) { method_10582(key, value.toString()); }

    public class_2520 method_10580(String key) { return values.get(key); }
    public boolean method_10545(String key) { return values.containsKey(key); }
    public Set<String> method_10541() { return values.keySet(); }
    public void method_10551(String key) { values.remove(key); }

    /** The type id of the value under the key, 0 when absent. */
    public byte method_10540(String key) { class_2520 v = values.get(key); return v == null ? 0 : v.method_10711(); }

    /** Whether the key holds a value of the type (99: any number). */
    public boolean method_10573(String key, int type) {
        byte t = method_10540(key);
        return t == type || type == 99 && values.get(key) instanceof class_2514;
    }

    private Number number(String key) { return values.get(key) instanceof class_2514 n ? n.method_10702() : 0; }

    public byte method_10571(String key) { return number(key).byteValue(); }
    public short method_10568(String key) { return number(key).shortValue(); }
    public int method_10550(String key) { return number(key).intValue(); }
    public long method_10537(String key) { return number(key).longValue(); }
    public float method_10583(String key) { return number(key).floatValue(); }
    public double method_10574(String key) { return number(key).doubleValue(); }
    public boolean method_10577(String key) { return method_10571(key) != 0; }
    public String method_10558(String key) { return values.get(key) instanceof class_2519 s ? s.method_10714() : ""; }
    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }

    /** The list under the key if its entries have the type (or it is empty), else an empty list. */
    public class_2499 method_10554(String key, int type) {
        if (values.get(key) instanceof class_2499 list && (list.isEmpty() || list.get(0).method_10711() == type)) return list;
        return new class_2499();
    }

    public boolean method_25928(String key) { return method_25926(key) != null; }
    public UUID method_25926(String key) {
        try { return values.get(key) instanceof class_2519 s ? UUID.fromString(s.method_10714()) : null; }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Copies every entry of the other compound into this one, merging nested compounds. */
    public class_2487 method_10543(class_2487 other) {
        for (Map.Entry<String, class_2520> e : other.values.entrySet()) {
            if (e.getValue() instanceof class_2487 c && values.get(e.getKey()) instanceof class_2487 mine) mine.method_10543(c);
            else values.put(e.getKey(), e.getValue().method_10707());
        }
        return this;
    }

    @Override public byte method_10711() { return 10; }
    @Override public class_2487 method_10707() { return method_10553(); }
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, v.method_10707()));
        return copy;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(class_2522.key(k)).append(':').append(v));
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}

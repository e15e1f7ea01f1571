// Stand-in for Minecraft's NBT number values (intermediary class_2481, the byte, used here for every number type); not the real game.
package net.minecraft;

public final class class_2481 implements class_2514 {
    private final Number value;
    private final byte type;

    public class_2481(Number value, byte type) { this.value = value; this.type = type; }

    public static class_2481 of(Number value) {
        byte type = value instanceof Byte ? 1 : value instanceof Integer || value instanceof Short ? (byte) 3
                : value instanceof Long ? (byte) 4 : value instanceof Float ? (byte) 5 : 6;
        return new class_2481(value, type);
    }

    @Override public Number method_10702() { return value; }
    @Override public byte method_10711() { return type; }
    @Override public class_2520 method_10707() { return this; }
    @Override public String toString() { return value + (type == 1 ? "b" : type == 2 ? "s" : type == 4 ? "L" : type == 5 ? "f" : type == 6 ? "d" : ""); }
    @Override public boolean equals(Object o) { return o instanceof class_2481 n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}

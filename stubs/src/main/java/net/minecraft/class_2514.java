// Stand-in for Minecraft's NBT number (intermediary class_2514); not the real game.
package net.minecraft;

public interface class_2514 extends class_2520 {
    Number method_10702();

    default double method_10697() { return method_10702().doubleValue(); }
    default byte method_10698() { return method_10702().byteValue(); }

    /** A number value of its NBT type (2 short, 3 int, 4 long, 5 float, 6 double); a byte is a class_2481. */
    class Value implements class_2514 {
        private final Number value;
        private final byte type;

        public Value(Number value, byte type) { this.value = value; this.type = type; }

        public static class_2514 of(Number value) {
            if (value instanceof Byte b) return new class_2481(b);
            // A Short is tagged as type 3, an int, though it keeps its Short object; Minecraft's
            // short is its own type.
            byte type = value instanceof Integer || value instanceof Short ? (byte) 3
                    : value instanceof Long ? (byte) 4 : value instanceof Float ? (byte) 5 : 6;
            return new Value(value, type);
        }

        @Override public Number method_10702() { return value; }
        @Override public byte method_10711() { return type; }
        @Override public class_2520 method_10707() { return this; }
        @Override public String toString() { return value + (type == 1 ? "b" : type == 2 ? "s" : type == 4 ? "L" : type == 5 ? "f" : type == 6 ? "d" : ""); }
        @Override public boolean equals(Object o) { return o instanceof Value n && n.type == type && n.value.equals(value); }
        @Override public int hashCode() { return value.hashCode(); }
    }
}

// Stand-in for Minecraft's NBT element (intermediary class_2520); not the real game.
package net.minecraft;

public interface class_2520 {
    /** The element's type id: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound. */
    byte method_10711();

    /** A copy that shares no mutable state with this one. */
    class_2520 method_10707();

    /** The element as text (a string's own value for strings). */
    default String method_10714() { return toString(); }
}

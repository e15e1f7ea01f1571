// Stand-in for Minecraft's entity attribute (intermediary class_1320); not the real game. A name and a default value.
package net.minecraft;

public record class_1320(String name, double defaultValue) {
    public double method_6169() { return defaultValue; }
}

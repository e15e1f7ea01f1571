// Stand-in for Minecraft's flat chunk generator (intermediary class_2897); not the real game. Holds its layer settings.
package net.minecraft;

public class class_2897 {
    private final class_3232 config;

    public class_2897(class_3232 config) { this.config = config; }

    public class_3232 method_28545() { return config; }
}

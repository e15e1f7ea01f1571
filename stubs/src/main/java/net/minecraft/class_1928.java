// Stand-in for Minecraft's game rules (intermediary class_1928); not the real game. Rule values by key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final class_4313<class_4312> field_19403 = new class_4313<>("spawnRadius", 10);

    private final Map<class_4313<?>, Object> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T method_20746(class_4313<T> key) { return (T) rules.computeIfAbsent(key, k -> new class_4312(k.initial)); }

    /** A rule's name and its initial value. */
    public static final class class_4313<T> {
        private final String name;
        private final int initial;

        class_4313(String name, int initial) { this.name = name; this.initial = initial; }

    }

    /** An integer rule. */
    public static final class class_4312 {
        private int value;

        class_4312(int value) { this.value = value; }

        /**
         * The server is ignored; Minecraft's setter also runs the rule's change callback with it.
         */
        public void method_35236(int value, MinecraftServer server) { this.value = value; }
    }
}

// Stand-in for Minecraft's item (intermediary class_1792); not the real game. Holds its settings; the use methods
// do nothing unless a subclass overrides them.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1792 implements class_1935 {
    /** The block each block item places, by block. */
    static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();
    public static final class_2960 field_8006 = class_2960.method_60656("base_attack_damage");
    public static final class_2960 field_8001 = class_2960.method_60656("base_attack_speed");

    private final class_1793 settings;

    public class_1792(class_1793 settings) { this.settings = settings; }

    @Override public class_1792 method_8389() { return this; }

    public int method_7882() { return settings.maxCount; }
    /** The components every stack of this item starts with. */
    Map<class_9331<?>, Object> defaults() { return settings.components; }


    /**
     * Always passes, where the game's base item starts eating when the stack is edible.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        return class_1271.method_22430(player.method_5998(hand));
    }

    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; }

    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) { return class_1269.field_5811; }

    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) { return stack; }

    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {}

    public boolean method_7879(class_1799 stack, class_1937 world, class_2680 state, class_2338 pos, class_1309 miner) { return true; }

    /**
     * Fixed here, where the game reads both from the stack's tool component, and without one gives
     * a speed of 1 but not correct for drops.
     */
    public float method_58404(class_1799 stack, class_2680 state) { return 1.0f; }

    public boolean method_58405(class_1799 stack, class_2680 state) { return true; }

    public int method_7881(class_1799 stack, class_1309 user) { return 0; }

    public class_1839 method_7853(class_1799 stack) { return class_1839.field_8952; }

    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {}

    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(method_7876()); }

    /** "item.namespace.path" from the registered id. */
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832();
    }

    @Override public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.toString();
    }

    /** An item's settings: stack size, rarity and default components. */
    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity = class_1814.field_8906;
        final Map<class_9331<?>, Object> components = new HashMap<>();

        public class_1793 method_7889(int maxCount) { this.maxCount = maxCount; return this; }
        /**
         * Kept only in the settings, where the game sets a default rarity component, which stacks
         * here lack.
         */
        public class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; }
        public <T> class_1793 method_57349(class_9331<T> type, T value) { components.put(type, value); return this; }
        /** Fire resistance; nothing burns here. */
        public class_1793 method_24359() { return this; }
    }

    /** What a tooltip may look up (registries); nothing here. */
    public interface class_9635 {
    }
}

// Stand-in for Minecraft's player action packet (intermediary class_2846); not the real game. An action at a position.
package net.minecraft;

public class class_2846 implements class_2596<class_2792> {
    private final class_2847 action;
    private final class_2338 pos;
    private final class_2350 direction;

    public class_2846(class_2847 action, class_2338 pos, class_2350 direction) { this.action = action; this.pos = pos; this.direction = direction; }

    public class_2847 method_12363() { return action; }

    public enum class_2847 { field_12968, field_12971, field_12973, field_12970, field_12975, field_12974, field_12969 }
}

// Stand-in for Minecraft's world border listener (intermediary class_2780); not the real game.
package net.minecraft;

public interface class_2780 {
    /**
     * The methods have empty defaults here, while Minecraft's listener methods are abstract.
     */
    default void method_11934(class_2784 border, double size) {}
    default void method_11930(class_2784 border, double x, double z) {}

    /** Copies every change of one border onto another. */
    class class_3976 implements class_2780 {
        private final class_2784 worldBorder;

        public class_3976(class_2784 worldBorder) { this.worldBorder = worldBorder; }

        @Override public void method_11934(class_2784 border, double size) { worldBorder.method_11969(size); }
        @Override public void method_11930(class_2784 border, double x, double z) { worldBorder.method_11978(x, z); }
    }
}

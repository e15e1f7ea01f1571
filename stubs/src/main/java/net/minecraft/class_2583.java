// Stand-in for Minecraft's text style (intermediary class_2583); not the real game. A colour and italics.
package net.minecraft;

public record class_2583(Integer color, Boolean italic) {
    public static final class_2583 field_24360 = new class_2583(null, null);

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, italic); }
    public class_2583 method_10978(Boolean italic) { return new class_2583(color, italic); }
    /**
     * Only colour formats change the style; Minecraft's also applies bold, italic and the other
     * modifiers.
     */
    public class_2583 method_10977(class_124 formatting) { return formatting.method_532() != null ? new class_2583(formatting.method_532(), italic) : this; }
}

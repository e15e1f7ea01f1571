// Stand-in for Minecraft's boss bar (intermediary class_1259); not the real game. A name, a colour, a style and a percentage.
package net.minecraft;

public abstract class class_1259 {
    private class_2561 name;
    private final class_1260 color;
    private final class_1261 style;
    private float percent = 1;

    protected class_1259(class_2561 name, class_1260 color, class_1261 style) { this.name = name; this.color = color; this.style = style; }

    public void method_5413(class_2561 name) { this.name = name; }
    public void method_5408(float percent) { this.percent = percent; }

    public enum class_1260 { field_5783, field_5784, field_5785 }

    public enum class_1261 { field_5795, field_5796 }
}

// Stand-in for Minecraft's buffer builder (not the real thing): it counts the vertices it is given.
package net.minecraft;

public class class_287 implements class_4588 {
    public int vertices;

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vertices++;
        return this;
    }

    /**
     * Returns this builder even when it has no vertices, while Minecraft's end throws on an empty
     * buffer.
     */
    public class_287 method_60800() {
        return this;
    }
}

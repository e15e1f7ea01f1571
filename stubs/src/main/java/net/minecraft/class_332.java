// Stand-in for Minecraft's draw context (not the real thing): nothing is drawn; the text that
// would be shown is recorded in order, and the pose is a working matrix stack.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int width;
    private final int height;
    private final class_4587 pose = new class_4587();
    /** The text drawn so far, in order. */
    public final List<String> drawn = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void record(String text) {
        drawn.add(text);
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public class_4587 method_51448() {
        return pose;
    }

    /**
     * This and the other empty drawing calls below draw nothing, where Minecraft fills rectangles,
     * draws textures and items, and sets scissor regions.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_51452() {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    /**
     * The tooltip is recorded as plain text; Minecraft draws a tooltip box.
     */
    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        record(text.getString());
    }

    public void method_25300(class_327 font, String text, int x, int y, int color) {
        record(text);
    }

    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {
        record(text.getString());
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_51439(font, text, x, y, color, true);
    }

    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return method_51433(font, text, x, y, color, true);
    }

    /**
     * Only the string is kept here; position, colour and shadow are dropped, and nothing reaches a
     * screen as it does in Minecraft.
     */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record(text);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.text(), x, y, color, shadow);
    }

    public int method_35720(class_327 font, class_5481 text, int x, int y, int color) {
        return method_51430(font, text, x, y, color, true);
    }
}

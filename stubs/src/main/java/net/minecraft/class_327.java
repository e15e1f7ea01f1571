// Stand-in for Minecraft's text renderer (not the real thing): a fixed-width font of 6 pixels a
// character, 9 pixels high, that measures, trims and wraps plain text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Every character counts as 6 pixels here, while Minecraft adds up each glyph's own width,
        // so measured, trimmed and wrapped results differ.
        return text == null ? 0 : text.length() * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    public String method_27523(String text, int width) {
        return text.length() * 6 <= width ? text : text.substring(0, Math.max(0, width / 6));
    }

    /** Wraps at spaces and line breaks; a word longer than the width is cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int perLine = Math.max(1, width / 6);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) lines.add(new class_5481(line.toString()));
                    line.setLength(0);
                    lines.add(new class_5481(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(new class_5481(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }
}

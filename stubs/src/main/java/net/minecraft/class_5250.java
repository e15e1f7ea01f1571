// Stand-in for Minecraft's mutable text (intermediary class_5250); not the real game. A string, its formatting and appended texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private final Set<class_124> formatting = EnumSet.noneOf(class_124.class);

    public class_5250(String content) { this.content = content; }

    private class_2583 style = class_2583.field_24360;

    public class_5250 method_27694(java.util.function.UnaryOperator<class_2583> change) { style = change.apply(style); return this; }

    public class_5250 method_27692(class_124 format) { formatting.add(format); return this; }

    public class_5250 method_27695(class_124... formats) { for (class_124 f : formats) formatting.add(f); return this; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }



    public class_5481 method_30937() { return new class_5481(getString()); }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(content);
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override public String toString() { return getString(); }
    /**
     * Two texts are equal here when their flattened strings and formats match, so style is
     * ignored, unlike the game's text, which compares content, style and siblings.
     */
    @Override public boolean equals(Object o) { return o instanceof class_5250 t && t.getString().equals(getString()) && t.formatting.equals(formatting); }
    @Override public int hashCode() { return getString().hashCode(); }
}

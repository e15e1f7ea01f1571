// Stand-in for Minecraft's text field (not the real thing): typed characters are inserted at the
// cursor while it is focused and editable, Backspace deletes, and each change reaches the listener.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private class_2561 placeholder;
    private Consumer<String> listener;
    private BiFunction<String, Integer, class_5481> renderer;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) set(text.substring(0, maxLength));
    }

    public void method_1852(String text) {
        set(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = this.text.length();
    }

    public String method_1882() {
        return text;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1854(BiFunction<String, Integer, class_5481> renderer) {
        this.renderer = renderer;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1875(int cursor) {
        this.cursor = Math.clamp(cursor, 0, text.length());
    }

    /**
     * The selection end is ignored here, while Minecraft's field keeps a selection that typing
     * replaces.
     */
    public void method_1884(int selectionEnd) {
    }

    private void set(String value) {
        if (value.equals(text)) return;
        text = value;
        if (listener != null) listener.accept(value);
    }

    @Override
    protected void onClick() {
        method_25365(true);
    }

    @Override
    public boolean method_25400(char character, int modifiers) {
        if (!method_25370() || !editable || character < ' ' || text.length() >= maxLength) return false;
        set(text.substring(0, cursor) + character + text.substring(cursor));
        cursor++;
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Only Backspace (259) is handled here, whereas Minecraft's field also takes Delete, the
        // arrow keys, Home, End and clipboard shortcuts.
        if (!method_25370() || !editable || key != 259 || cursor == 0) return false;
        set(text.substring(0, cursor - 1) + text.substring(cursor));
        cursor--;
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        if (text.isEmpty() && placeholder != null) context.record(placeholder.getString());
        else context.record(renderer == null ? text : renderer.apply(text, 0).text());
    }
}

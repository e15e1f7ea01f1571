// Stand-in for Minecraft's clickable widget (not the real thing): a rectangle with a message, a
// tooltip, and active, visible and focused flags.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    public int x;
    public int y;
    public int width;
    public int height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 message() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    protected boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Takes a click inside the widget while it is active and visible. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any button counts here and no click sound plays; Minecraft accepts only valid click
        // buttons and plays a sound.
        if (!field_22763 || !field_22764 || !contains(mouseX, mouseY)) return false;
        onClick();
        return true;
    }

    protected void onClick() {
    }

    public boolean method_25404(int key, int scan, int modifiers) {
        return false;
    }

    public boolean method_25400(char character, int modifiers) {
        return false;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764 && message != null) context.record(message.getString());
    }
}

// Stand-in for Minecraft's screen (not the real thing): it keeps its widgets, lays them out in
// init, hands clicks, keys and typed characters to them, and draws them into a recording context.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
    public final class_2561 field_22785;
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;
    /** The widgets in the order they were added; Fabric's Screens.getButtons hands out this list. */
    public final List<class_339> buttons = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    /** Lays the screen out at the given size, then fires Fabric's after-init event. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        buttons.clear();
        focused = null;
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    /** Drops the widgets and lays the screen out again. */
    public void method_41843() {
        method_25423(field_22787, field_22789, field_22790);
    }

    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    public void method_49589() {
    }

    public void method_25432() {
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    protected <T extends class_339> T method_37063(T widget) {
        buttons.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        method_25395(widget);
    }

    public void method_25395(class_339 widget) {
        if (focused != null && focused != widget) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : List.copyOf(buttons)) widget.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** A click goes to the topmost active, visible widget under the pointer, which takes focus. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The game's screen tries its children first to last and starts a drag on a left click;
        // here the last widget added is tried first, and nothing drags.
        for (class_339 widget : List.copyOf(buttons).reversed()) {
            if (widget.method_25402(mouseX, mouseY, button)) {
                method_25395(widget);
                return true;
            }
        }
        return false;
    }

    /**
     * Mouse release, drag and scroll always give false here and reach no widget, unlike the game's
     * screen, which passes them to its children.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    /** Escape (256) closes the screen; other keys go to the focused widget. */
    public boolean method_25404(int key, int scan, int modifiers) {
        // Tab and the arrow keys move no focus here, as they do in the game's screen; they go to
        // the focused widget like any other key.
        if (key == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key, scan, modifiers);
    }

    public boolean method_16803(int key, int scan, int modifiers) {
        return false;
    }

    public boolean method_25400(char character, int modifiers) {
        return focused != null && focused.method_25400(character, modifiers);
    }

    /** This host has no keyboard state, so no modifier key is ever held. */
    public static boolean method_25441() {
        return false;
    }

    public static boolean method_25442() {
        return false;
    }

    public static boolean method_25443() {
        return false;
    }
}

// Stand-in for Minecraft's key binding (not the real thing): a name and whether it is held, which
// the host may set; there is no keyboard behind it.
package net.minecraft;

public class class_304 {
    private final String name;
    private boolean pressed;

    /**
     * The key code and category are ignored here, while Minecraft's key binding keeps both.
     */
    public class_304(String name, int key, String category) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}

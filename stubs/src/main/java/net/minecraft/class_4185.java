// Stand-in for Minecraft's button (not the real thing): pressing it, by a click or by Enter or
// Space while focused, runs its action.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 action;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    public static Builder method_46430(class_2561 message, class_4241 action) {
        return new Builder(message, action);
    }

    /** Presses the button if it is active and visible. */
    public void method_25306() {
        if (field_22763 && field_22764) action.onPress(this);
    }

    @Override
    protected void onClick() {
        method_25306();
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (key != 257 && key != 32 && key != 335) return false;
        method_25306();
        return true;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_2561 message;
        private final class_4241 action;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7919 tooltip;

        Builder(class_2561 message, class_4241 action) {
            this.message = message;
            this.action = action;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder method_46432(int width) {
            this.width = width;
            return this;
        }

        public Builder method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, action);
            button.method_47400(tooltip);
            return button;
        }
    }
}

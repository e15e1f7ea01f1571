package dev.drasafen.client;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Lowers the GUI scale so the layout gets at least about 600x360 scaled pixels. The configured
 * scale is restored on removal.
 */
abstract class AISetupScreen extends class_437 {
    AISetupScreen(class_2561 title) {
        super(title);
    }

    private int normalScale() {
        return class_310.method_1551().method_22683().method_4476(
                class_310.method_1551().field_1690.method_42474().method_41753(),
                class_310.method_1551().method_1573());
    }

    private void fitScale() {
        class_1041 window = class_310.method_1551().method_22683();
        // Example: a 1920x1080 framebuffer gives min(3, 3) = 3, further capped by the configured
        // scale.
        int scale = Math.max(1, Math.min(normalScale(),
                Math.min(window.method_4489() / 600, window.method_4506() / 360)));
        // When method_1573() is true, odd scales above 1 step down to the next even value.
        if (class_310.method_1551().method_1573() && scale > 1 && scale % 2 != 0) scale--;
        window.method_15997(scale);
    }

    @Override
    public void method_49589() {
        super.method_49589();
        fitScale();
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        fitScale();
        class_1041 window = class_310.method_1551().method_22683();
        // Lays out with the window's scaled size after fitScale, not the passed width and height,
        // which match the old scale.
        super.method_25410(client, window.method_4486(), window.method_4502());
    }

    @Override
    public void method_25432() {
        class_310.method_1551().method_22683().method_15997(normalScale());
        super.method_25432();
    }
}

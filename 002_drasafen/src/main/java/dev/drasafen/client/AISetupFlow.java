package dev.drasafen.client;

import dev.drasafen.core.AISetup;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7919;

/**
 * Adds the settings button to the title, pause and options screens. Opens onboarding once per
 * launch when setup is needed.
 */
final class AISetupFlow {
    private static boolean offered;
    private static final Map<class_437, WeakReference<class_4185>> SETTINGS_BUTTONS
            = new WeakHashMap<>();

    static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_442 || screen instanceof class_433
                    || screen instanceof class_429) {
                boolean title = screen instanceof class_442;
                int y = 8;
                List<class_339> buttons = Screens.getButtons(screen);
                // Init runs again on resize for the same screen, so the button added last time is
                // removed first to avoid duplicates. Weak keys and references let closed screens
                // be collected.
                WeakReference<class_4185> previous = SETTINGS_BUTTONS.remove(screen);
                if (previous != null) buttons.remove(previous.get());
                class_4185 button = class_4185
                        .method_46430(class_2561.method_43470(title
                                        ? "/imagine · AI settings" : "/imagine"),
                                widget -> client.method_1507(
                                        new AISettingsScreen(screen, false)))
                        .method_46434(8, y, title ? 144 : 66, 20)
                        .method_46436(class_7919.method_47407(class_2561.method_43470(
                                "AI key and model settings")))
                        .method_46431();
                buttons.add(button);
                SETTINGS_BUTTONS.put(screen, new WeakReference<>(button));
            }
            // offered is static, so the setup check happens at most once per launch, even if
            // onboarding is dismissed.
            if (screen instanceof class_442 && !offered) {
                offered = true;
                if (new AISetup(FabricLoader.getInstance().getConfigDir()).needsSetup()) {
                    // Deferred to the client thread's queue, and skipped if the title screen has
                    // already been replaced.
                    client.execute(() -> {
                        if (client.field_1755 == screen) {
                            client.method_1507(new AISettingsScreen(screen, true));
                        }
                    });
                }
            }
        });
    }

    private AISetupFlow() {}
}

package dev.drasafen.client;

import dev.drasafen.core.LocalApiKeys;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

/**
 * Lists the local tools that keep a provider key. A key is read only when the player picks it. It
 * then fills the settings screen's key field with that provider selected, unsaved until Test &
 * save.
 */
final class AIImportScreen extends AISetupScreen {
    private final AISettingsScreen owner;
    private List<LocalApiKeys.Found> found = List.of();
    private String status = "";
    private int left;
    private int top;
    private int panelWidth;
    private int statusY;

    AIImportScreen(AISettingsScreen owner) {
        super(class_2561.method_43470("Import an API key"));
        this.owner = owner;
    }

    @Override
    protected void method_25426() {
        panelWidth = Math.min(360, field_22789 - 32);
        left = (field_22789 - panelWidth) / 2;
        // Listed again on every layout, so a file changed meanwhile shows. No key is read here.
        found = owner.localKeys().available();
        // As many tools as fit, at least one row. Example at 480 rows: up to 15 tools, and with
        // two of them top is (480 - 134) / 2 = 173.
        int count = Math.min(found.size(), Math.max(1, (field_22790 - 100) / 24));
        top = Math.max(8, (field_22790 - 86 - 24 * count) / 2);
        int y = top + 36;
        for (LocalApiKeys.Found entry : found.subList(0, count)) {
            button(entry.label(), y, button -> choose(entry));
            y += 24;
        }
        statusY = y + 4;
        button("Back", y + 30, button -> method_25419());
    }

    private void button(String label, int y, class_4185.class_4241 action) {
        method_37063(class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(left, y, panelWidth, 20).method_46431());
    }

    /**
     * The key is read before the provider switches, so a failed read leaves the settings screen as
     * it was and the reason shows here.
     */
    private void choose(LocalApiKeys.Found entry) {
        try {
            String secret = owner.localKeys().read(entry);
            owner.importProvider(entry.kind());
            owner.imported(secret);
            field_22787.method_1507(owner);
        } catch (IOException error) {
            status = AISettingsScreen.errorMessage(error);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(owner);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xfff0dcff);
        lines(graphics, found.isEmpty() ? "No local tool has a saved provider key."
                : "Only the file you choose is read.", top + 16, 0xffd3d3d3, 1);
        lines(graphics, status, statusY, 0xffe9cf91, 2);
    }

    private void lines(class_332 graphics, String text, int y, int color, int max) {
        int count = 0;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(text), panelWidth)) {
            if (count++ == max) break;
            graphics.method_35720(field_22793, line,
                    (field_22789 - field_22793.method_30880(line)) / 2, y, color);
            y += 10;
        }
    }
}

package dev.drasafen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * Optional model and reasoning settings. A blank model id is chosen automatically at save time.
 * The provider's models are listed on AISettingsScreen.IO and narrowed to the ids containing the
 * typed text. Every change goes straight to the owner, which keeps it until Test & save.
 */
final class AIAdvancedScreen extends AISetupScreen {
    /** The reasoning efforts in cycle order; an unknown value steps to the first. */
    private static final List<String> EFFORTS = List.of("low", "medium", "high");

    private final AISettingsScreen owner;
    private final List<class_4185> rows = new ArrayList<>();
    private class_342 model;
    private class_4185 refresh;
    /** The listed model ids; null until a listing has finished. */
    private List<String> models;
    private List<String> shown = List.of();
    private String status = "";
    private boolean loading;
    /**
     * Incremented by each listing and on removal. A listing whose captured id no longer matches is
     * dropped.
     */
    private int requestId;
    private Future<?> request;
    private int left;
    private int top;
    private int panelWidth;
    private int statusY;

    AIAdvancedScreen(AISettingsScreen owner) {
        super(class_2561.method_43470("Advanced AI settings"));
        this.owner = owner;
    }

    @Override
    protected void method_25426() {
        panelWidth = Math.min(360, field_22789 - 32);
        left = (field_22789 - panelWidth) / 2;
        // One to six model rows. Example at 480 rows: six rows, top (480 - 270) / 2 = 105.
        int count = Math.clamp((field_22790 - 160) / 22, 1, 6);
        top = Math.max(8, (field_22790 - 138 - 22 * count) / 2);
        model = method_37063(new class_342(field_22793, left, top + 38, panelWidth - 84, 20,
                class_2561.method_43470("Model ID")));
        // 120 characters, the longest id a provider's check accepts.
        model.method_1880(120);
        model.method_1852(owner.modelId());
        model.method_47404(class_2561.method_43470("Automatic"));
        model.method_1863(text -> {
            owner.selectModel(text);
            filter();
        });
        refresh = button("Refresh", left + panelWidth - 80, top + 38, 80, button -> refresh());
        rows.clear();
        for (int i = 0; i < count; i++) {
            int index = i;
            rows.add(button("", left, top + 64 + 22 * i, panelWidth,
                    button -> model.method_1852(shown.get(index))));
        }
        int effortY = top + 68 + 22 * count;
        class_4185 effort = button(effortLabel(), left, effortY, panelWidth, button -> {
            owner.effort(EFFORTS.get((EFFORTS.indexOf(owner.effort()) + 1) % EFFORTS.size()));
            button.method_25355(class_2561.method_43470(effortLabel()));
        });
        effort.method_47400(class_7919.method_47407(class_2561.method_43470(
                "How much the model reasons before it writes code")));
        statusY = effortY + 26;
        button("Back", left, statusY + 50, panelWidth, button -> method_25419());
        filter();
        // The first layout lists the models; later layouts keep the list.
        if (models == null && !loading) refresh();
        refresh.field_22763 = !loading;
    }

    private class_4185 button(String label, int x, int y, int width, class_4185.class_4241 action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, y, width, 20).method_46431());
    }

    private String effortLabel() {
        return "Reasoning effort: " + owner.effort() + "  ›";
    }

    /** Shows the listed ids that contain the typed text, ignoring case, in the rows that fit. */
    private void filter() {
        String typed = model.method_1882().strip().toLowerCase(Locale.ROOT);
        shown = models == null ? List.of() : models.stream()
                .filter(id -> id.toLowerCase(Locale.ROOT).contains(typed))
                .limit(rows.size()).toList();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).field_22764 = i < shown.size();
            if (i < shown.size()) rows.get(i).method_25355(class_2561.method_43470(shown.get(i)));
        }
    }

    /**
     * Lists the models on IO with the owner's typed or saved key. The result is applied on the
     * client thread only if this screen is still showing and no newer listing has started.
     */
    private void refresh() {
        int id = ++requestId;
        loading = true;
        refresh.field_22763 = false;
        status = "Loading models…";
        request = AISettingsScreen.IO.submit(() -> {
            List<String> listed = List.of();
            String failure = null;
            try {
                listed = owner.availableModels();
            } catch (Exception error) {
                failure = AISettingsScreen.errorMessage(error);
            }
            List<String> finalListed = listed;
            String finalFailure = failure;
            field_22787.execute(() -> {
                if (id != requestId || field_22787.field_1755 != this) return;
                loading = false;
                refresh.field_22763 = true;
                models = finalListed;
                status = finalFailure != null ? finalFailure
                        : finalListed.isEmpty() ? "The provider listed no models." : "";
                filter();
            });
        });
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(owner);
    }

    @Override
    public void method_25432() {
        // Drops any pending listing, as the owner does with its requests.
        requestId++;
        loading = false;
        if (request != null) request.cancel(true);
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xfff0dcff);
        lines(graphics, owner.providerLabel() + " model ID · leave blank to choose automatically",
                top + 22, 0xffd3d3d3, 1);
        lines(graphics, status, statusY, 0xffe9cf91, 2);
        if (owner.claudeModel(owner.modelId())) {
            lines(graphics, AISettingsScreen.CLAUDE_NOTICE, statusY + 24, 0xffe9cf91, 2);
        }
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

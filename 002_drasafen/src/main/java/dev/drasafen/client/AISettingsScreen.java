package dev.drasafen.client;

import dev.drasafen.core.AIModelChoices;
import dev.drasafen.core.AIProviderKind;
import dev.drasafen.core.AISetup;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.LocalApiKeys;
import dev.drasafen.core.OpenAIProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * Singleplayer AI key and model settings. Model listing and key tests run on IO. Their results are
 * applied on the client thread only if this screen is still showing and no newer request has
 * started.
 */
public final class AISettingsScreen extends AISetupScreen {
    static final String CLAUDE_NOTICE = "Claude may decline requests based on other games, characters or franchises.";
    /**
     * Two daemon threads, shared by every instance, so a pending provider request never keeps the
     * JVM alive at exit.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2,
            runnable -> {
                Thread thread = new Thread(runnable, "imagine-ai-setup");
                thread.setDaemon(true);
                return thread;
            });

    private final class_437 parent;
    private final boolean onboarding;
    private final AISetup setup;
    private final LocalApiKeys localKeys;
    private OpenAIProvider.Settings settings;
    private class_342 key;
    private class_4185 save;
    private class_4185 provider;
    private class_4185 advanced;
    private class_4185 importKey;
    private String modelId = "";
    private String keyDraft = "";
    private String status = "";
    /**
     * Unsaved key text per provider id, so cycling providers brings back what was typed for each.
     * It is cleared on close, and a provider's entry is removed after a successful save.
     */
    private final Map<String, String> keyDrafts = new HashMap<>();
    private boolean loaded;
    private boolean loadFailed;
    private boolean busy;
    private boolean success;
    private boolean remote;
    private boolean environmentKey;
    /**
     * Incremented by begin() and on removal. A finished task whose captured id no longer matches
     * is dropped.
     */
    private int requestId;
    private int left;
    private int top;
    private int panelWidth;
    private int actionsY;
    private int providerY;
    private boolean compact;
    private Future<?> request;

    public AISettingsScreen() {
        this(null, false);
    }

    public AISettingsScreen(class_437 parent, boolean onboarding) {
        this(parent, onboarding, new AISetup(FabricLoader.getInstance().getConfigDir()));
    }

    AISettingsScreen(class_437 parent, boolean onboarding, AISetup setup) {
        this(parent, onboarding, setup, new LocalApiKeys());
    }

    AISettingsScreen(class_437 parent, boolean onboarding, AISetup setup, LocalApiKeys localKeys) {
        super(class_2561.method_43470(onboarding ? "Welcome to /imagine" : "/imagine · AI settings"));
        this.parent = parent;
        this.onboarding = onboarding;
        this.setup = setup;
        this.localKeys = localKeys;
    }

    @Override
    protected void method_25426() {
        // Below 340 rows of height the compact layout is used. Example at 854x480: panelWidth 360,
        // left 247, top max(14, 60) = 60, providerY min(304, 186) = 186, actionsY 301.
        compact = field_22790 < 340;
        panelWidth = Math.min(360, field_22789 - 32);
        left = (field_22789 - panelWidth) / 2;
        top = compact ? 4 : Math.max(14, (field_22790 - 360) / 2);
        providerY = compact ? Math.min(field_22790 - 164, top + 84) : Math.min(field_22790 - 176, top + 126);
        actionsY = providerY + (compact ? 103 : 115);
        // A world is loaded with no integrated server, so this is a remote connection. Keys cannot
        // be edited here and only Done is shown.
        remote = field_22787.field_1687 != null && field_22787.method_1576() == null;
        if (remote) {
            button("Done", left, actionsY, panelWidth, button -> method_25419());
            return;
        }
        // Settings are read once per instance. Later re-layouts keep in-memory edits such as the
        // provider switch, model id and reasoning effort.
        if (!loaded) {
            loaded = true;
            try {
                settings = setup.load();
                // Blank means the model is picked automatically at save time.
                modelId = settings.setupComplete ? settings.astraModel : "";
                environmentKey = setup.usesEnvironmentKey(settings);
            } catch (IOException error) {
                loadFailed = true;
                status = "Could not read AI settings. Your existing file was kept.";
            }
        }
        if (loadFailed) {
            button("Back up & reset settings", left, actionsY - 26, panelWidth, button -> {
                try {
                    setup.resetSettings();
                    // Clearing loaded forces a fresh read on the re-layout that follows.
                    loaded = false;
                    loadFailed = false;
                    status = "";
                    method_41843();
                } catch (IOException error) {
                    status = "Could not back up settings. Your original file was kept.";
                }
            });
            button("Back", left, actionsY, panelWidth, button -> method_25419());
            return;
        }

        // The Claude notice adds footer lines, so the compact layout moves the controls up to keep
        // them on screen.
        if (compact && claudeSelected()) {
            providerY = Math.min(providerY, field_22790 - 188);
            actionsY = providerY + 103;
        }
        provider = button("Provider: " + settings.providerKind().label() + "  ›", left, providerY,
                panelWidth, button -> switchProvider());
        provider.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Choose OpenAI, OpenRouter, Anthropic or Gemini" + (claudeSelected()
                        ? "\n\n" + CLAUDE_NOTICE
                        : ""))));

        key = method_37063(new class_342(field_22793, left, providerY + (compact ? 26 : 37),
                panelWidth - 106, 20,
                class_2561.method_43470(settings.providerKind().label() + " API key")));
        // Up to 8192 characters, so long provider keys are not cut off.
        key.method_1880(8 * 1024);
        key.method_1852(keyDraft);
        key.method_47404(class_2561.method_43470(environmentKey ? "Using environment key"
                : setup.hasSavedKey(settings)
                ? "Saved key · leave empty to keep"
                : "Paste your API key"));
        // Every character renders as a bullet, so only the key's length is visible.
        key.method_1854((text, first) -> class_2561.method_43470("•".repeat(text.length())).method_30937());
        // Any edit invalidates an earlier successful test.
        key.method_1863(text -> {
            keyDraft = text;
            success = false;
            status = "";
        });

        importKey = button("Import key…", left + panelWidth - 102,
                providerY + (compact ? 26 : 37), 102,
                button -> field_22787.method_1507(new AIImportScreen(this)));
        importKey.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Read a saved provider API key from a local tool, only when you choose it")));

        advanced = button("Advanced…", left, providerY + (compact ? 52 : 63), panelWidth,
                button -> field_22787.method_1507(new AIAdvancedScreen(this)));
        advanced.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Optional: model and reasoning effort. The default model is selected automatically.")));

        save = button("Test & save", left, actionsY, panelWidth - 104, button -> save());
        save.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Sends a small billable request to your provider, then saves the key locally")));
        button(onboarding ? success ? "Start playing" : "Not now" : "Done",
                left + panelWidth - 100, actionsY, 100, button -> method_25419());
        refreshControls();
        // Focus the key field only when no key is available yet.
        if (!environmentKey && !setup.hasSavedKey(settings)) method_48265(key);
    }

    private class_4185 button(String label, int x, int y, int width, class_4185.class_4241 action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, y, width, 20).method_46431());
    }

    /**
     * Deep copy through a JSON round trip. The background task can set the model on the copy while
     * settings stays untouched until the test passes.
     */
    private OpenAIProvider.Settings draft() {
        OpenAIProvider.Settings draft = Discovery.JSON.fromJson(Discovery.JSON.toJson(settings),
                OpenAIProvider.Settings.class);
        draft.enabled = true;
        draft.generationMode = "astra";
        draft.astraModel = modelId.strip();
        return draft;
    }

    /**
     * Cycles providers in enum order, wrapping from the last back to the first. The typed key is
     * stored under the old provider id before switching.
     */
    private void switchProvider() {
        if (busy) return;
        AIProviderKind previous = settings.providerKind();
        keyDrafts.put(previous.id(), keyDraft);
        settings.astraModel = modelId.strip();
        AIProviderKind[] providers = AIProviderKind.values();
        AIProviderKind next = providers[(previous.ordinal() + 1) % providers.length];
        try {
            settings = setup.selectProvider(settings, next.id());
            modelId = settings.astraModel;
            keyDraft = keyDrafts.getOrDefault(next.id(), "");
            environmentKey = setup.usesEnvironmentKey(settings);
            success = false;
            status = "";
            method_41843();
        } catch (IOException error) {
            showError(error);
        }
    }

    String providerLabel() {
        return settings.providerKind().label();
    }

    AIProviderKind providerKind() {
        return settings.providerKind();
    }

    boolean claudeSelected() {
        return claudeModel(modelId);
    }

    /**
     * Anthropic always counts. On OpenRouter, only model ids containing "claude" in any case
     * count, because && binds tighter than ||. Other providers never count.
     */
    boolean claudeModel(String model) {
        return providerKind() == AIProviderKind.ANTHROPIC
                || providerKind() == AIProviderKind.OPENROUTER
                && model != null
                && model.toLowerCase(Locale.ROOT).contains("claude");
    }

    LocalApiKeys localKeys() {
        return localKeys;
    }

    /**
     * Like switchProvider, but to a chosen provider and without a re-layout. Does nothing when
     * that provider is already selected.
     */
    void importProvider(AIProviderKind selected) throws IOException {
        if (selected == providerKind()) return;
        keyDrafts.put(settings.provider, keyDraft);
        settings.astraModel = modelId.strip();
        settings = setup.selectProvider(settings, selected.id());
        modelId = settings.astraModel;
        keyDraft = keyDrafts.getOrDefault(selected.id(), "");
        environmentKey = setup.usesEnvironmentKey(settings);
        success = false;
        status = "";
    }

    String modelId() {
        return modelId;
    }

    String effort() {
        return settings.codingReasoning;
    }

    void effort(String value) {
        settings.codingReasoning = value;
        success = false;
        status = "";
    }

    void selectModel(String selected) {
        modelId = selected;
        success = false;
        status = "";
    }

    boolean hasKey() {
        // A key counts as present if it is typed, comes from the environment, or is already saved.
        return !keyDraft.isBlank() || environmentKey || setup.hasSavedKey(settings);
    }

    void imported(String secret) {
        keyDraft = secret;
        success = false;
        status = "Key imported locally. Test & save to connect.";
    }

    /**
     * Lists models using the typed draft. Throws a user-facing message when no key is available at
     * all.
     */
    List<String> availableModels() throws IOException {
        if (!hasKey()) {
            throw new IOException("Add your API key on the setup screen, then refresh this list.");
        }
        return setup.models(draft(), keyDraft);
    }

    private void refreshControls() {
        // The controls exist only after a full layout, which the remote and load-failure paths
        // never reach.
        if (key == null) return;
        key.method_1888(!busy && !environmentKey);
        save.field_22763 = !busy;
        provider.field_22763 = !busy;
        advanced.field_22763 = !busy;
        importKey.field_22763 = !busy && !environmentKey;
    }

    /**
     * Validates locally, then tests on IO. If the model is blank, one is first chosen from the
     * provider's list. The settings file is written on the client thread only after the test
     * passes.
     */
    private void save() {
        if (busy) return;
        if (!hasKey()) {
            status = "Paste or import your " + providerLabel() + " API key to continue.";
            success = false;
            return;
        }
        OpenAIProvider.Settings candidate = draft();
        // Captured now, so edits made to the field while the request runs do not change what is
        // tested and saved.
        String submittedKey = keyDraft;
        // A blank model is resolved automatically. A non-blank one must pass the provider's check
        // before any billable request is sent.
        if (!candidate.astraModel.isBlank()
                && !candidate.providerKind().validModel(candidate.astraModel)) {
            status = "Check the model ID in Advanced.";
            return;
        }
        begin(candidate.astraModel.isBlank()
                ? "Finding an available model…" : "Checking your key and model…");
        runTask(() -> {
            if (candidate.astraModel.isBlank()) {
                candidate.astraModel = AIModelChoices.automatic(candidate.providerKind(),
                        setup.models(candidate, submittedKey));
                if (candidate.astraModel.isBlank()) {
                    throw new IOException("No generation model found. Open Advanced to enter a model ID.");
                }
            }
            setup.test(candidate, submittedKey);
            return candidate;
        }, (tested, error) -> {
            if (error != null) {
                showError(error);
                return;
            }
            try {
                setup.save(tested, submittedKey);
                settings = tested;
                modelId = tested.astraModel;
                // The saved key is dropped from memory, and the placeholder then shows the
                // saved-key hint.
                keyDraft = "";
                keyDrafts.remove(tested.provider);
                success = true;
                status = "Connected. You are ready to imagine.";
                method_41843();
            } catch (IOException saveError) {
                showError(saveError);
            }
        });
    }

    /**
     * Captures the current requestId, so begin() must run first. Exceptions from work are passed
     * to done instead of being thrown, and done runs on the client thread.
     */
    private <T> void runTask(Callable<T> work, BiConsumer<T, Throwable> done) {
        int id = requestId;
        request = IO.submit(() -> {
            T value = null;
            Throwable failure = null;
            try {
                value = work.call();
            } catch (Exception error) {
                failure = error;
            }
            T finalValue = value;
            Throwable finalFailure = failure;
            field_22787.execute(() -> {
                // Stale result: a newer request has started, or another screen is showing.
                // Controls and status are then left as they are.
                if (id != requestId || field_22787.field_1755 != this) return;
                busy = false;
                refreshControls();
                done.accept(finalValue, finalFailure);
            });
        });
    }

    private void begin(String message) {
        busy = true;
        success = false;
        status = message;
        requestId++;
        refreshControls();
    }

    /**
     * Unwraps executor wrapper exceptions. Only IOException messages are shown, since they carry
     * user-facing text; anything else gets a generic message.
     */
    static String errorMessage(Throwable error) {
        while ((error instanceof CompletionException
                || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        return error instanceof IOException
                ? error.getMessage() : "Could not complete setup. Please try again.";
    }

    private void showError(Throwable error) {
        status = errorMessage(error);
        success = false;
    }

    @Override
    public void method_25432() {
        // Invalidates any pending result and interrupts its task. This also happens when the
        // Advanced or Import screen opens, which abandons an in-flight test.
        requestId++;
        busy = false;
        if (request != null) request.cancel(true);
        super.method_25432();
    }

    @Override
    public void method_25419() {
        // Typed keys are dropped from memory before returning to the parent.
        keyDraft = "";
        keyDrafts.clear();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        if (remote) {
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xfff0dcff);
            lines(graphics, "AI runs on this server. Its owner provides the model and API key.",
                    top + 48, 0xffffffff, 3);
            lines(graphics, "Set up your own key from the main menu to use /imagine in singleplayer.",
                    top + 90, 0xffaaaaaa, 3);
            return;
        }
        if (loadFailed) {
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xfff0dcff);
            lines(graphics, status, top + 50, 0xffffaaaa, 3);
            return;
        }
        headline(graphics);
        int copyY = top + (compact ? 23 : 42);
        int leading = compact ? 12 : 18;
        singleLine(graphics, class_2561.method_43470(
                "Make a wish, combine items, or type /imagine - ")
                .method_10852(class_2561.method_43470("all from inside the game.")
                        .method_27692(class_124.field_1067)),
                copyY, 0xffe4e4e4);
        singleLine(graphics, class_2561.method_43470(
                "Bring literally anything you can imagine into vanilla minecraft."),
                copyY + leading, 0xffe4e4e4);
        if (!compact) {
            lines(graphics, "Connect your AI provider for singleplayer.",
                    providerY - 34, 0xffd3d3d3, 1);
            lines(graphics, "API usage is billed by your provider.",
                    providerY - 22, 0xffb5b5b5, 1);
        }
        if (!compact) {
            graphics.method_25300(field_22793, "API key",
                    field_22789 / 2, providerY + 26, 0xffffffff);
        }
        lines(graphics, status, providerY + (compact ? 77 : 89),
                success ? 0xff91de9d : 0xffe9cf91, 2);
        int footerY = actionsY + 26;
        singleLine(graphics, class_2561.method_43470(
                "The quality of generated items depends on the model and provider you choose."),
                footerY, 0xffbdb2cb);
        lines(graphics, "Key stored locally. Sent only to your AI provider.", footerY + 12,
                0xffb5bdb4, 1);
        lines(graphics, "Never to us or Minecraft servers.", footerY + 22, 0xffb5bdb4, 1);
        if (claudeSelected()) {
            lines(graphics, CLAUDE_NOTICE, footerY + 36, 0xffe9cf91, 2);
        }
    }

    private void headline(class_332 graphics) {
        class_5250 brand = class_2561.method_43470("Imagine")
                .method_27692(class_124.field_1067);
        String middle = " anything in ";
        int brandWidth = field_22793.method_27525(brand);
        int middleWidth = field_22793.method_1727(middle);
        int icon = 12;
        int width = brandWidth + middleWidth + icon + 3 + field_22793.method_1727("Minecraft.");
        // Up to 2x (1x when compact), shrunk to fit the width minus 32. Example: a 400px headline
        // on a 360px-wide screen scales to 328/400 = 0.82.
        float scale = Math.min(compact ? 1f : 2f, (field_22789 - 32f) / width);
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        pose.method_46416(field_22789 / 2f, top, 0f);
        pose.method_22905(scale, scale, 1f);
        // Centered on the translated origin. The 512x512 texture is drawn at 12x12 with a 3px gap
        // before "Minecraft.".
        int x = -width / 2;
        graphics.method_27535(field_22793, brand, x, 0, 0xffffffff);
        x += brandWidth;
        graphics.method_25303(field_22793, middle, x, 0, 0xffffffff);
        x += middleWidth;
        graphics.method_25293(class_2960.method_60654(
                        "drasafen:textures/gui/grass-block.png"),
                x, -3, icon, icon, 0, 0, 512, 512, 512, 512);
        graphics.method_25303(field_22793, "Minecraft.", x + icon + 3, 0, 0xffffffff);
        pose.method_22909();
    }

    private void singleLine(class_332 graphics, class_2561 text, int y, int color) {
        // Only ever shrinks, to fit within min(640, width - 32). The max(1, ...) avoids division
        // by zero for empty text.
        float scale = Math.min(1f, Math.min(640, field_22789 - 32f) / Math.max(1,
                field_22793.method_27525(text)));
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        pose.method_46416(field_22789 / 2f, y, 0f);
        pose.method_22905(scale, scale, 1f);
        graphics.method_27534(field_22793, text, 0, 0, color);
        pose.method_22909();
    }

    private void lines(class_332 graphics, String text, int y, int color, int max) {
        int count = 0;
        for (class_5481 line : field_22793.method_1728(
                class_2561.method_43470(text == null ? "Setup failed." : text), panelWidth)) {
            // Stops after max wrapped lines. A null text prints "Setup failed.".
            if (count++ == max) break;
            graphics.method_35720(field_22793, line,
                    (field_22789 - field_22793.method_30880(line)) / 2, y, color);
            y += 10;
        }
    }
}

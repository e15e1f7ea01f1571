/*
 * Exercises the AI settings flow on a fresh client per test: a loopback AI server stands behind
 * the endpoint in a temporary config, user.home points at a temporary directory so key import only
 * sees files the test writes, and buttons are found by their exact drawn labels and pressed.
 * Asynchronous work is awaited by ticking the client, and saved settings are checked by loading
 * the config again from disk.
 */
package dev.drasafen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.core.AIProviderKind;
import dev.drasafen.core.AISetup;
import dev.drasafen.core.LocalApiKeys;
import dev.drasafen.core.OpenAIProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import host.ai.LoopbackAI;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Import and Advanced screens, reached from the AI settings screen as the player does. */
class AIScreensTest {
    @TempDir
    Path config;
    @TempDir
    Path home;
    private String realHome;
    private LoopbackAI ai;
    private class_310 client;
    private AISettingsScreen settings;

    @BeforeEach
    void open() throws Exception {
        ai = LoopbackAI.start();
        // Written before AISetup reads the config, so every request goes to the loopback server.
        Files.writeString(config.resolve("drasafen-openai.json"), "{\"endpoint\":\"" + ai.url() + "\"}");
        realHome = System.getProperty("user.home");
        // Restored in close from the value saved first.
        System.setProperty("user.home", home.toString());
        client = new class_310();
        settings = new AISettingsScreen(null, false, new AISetup(config), new LocalApiKeys());
        client.method_1507(settings);
    }

    @AfterEach
    void close() {
        System.setProperty("user.home", realHome);
        ai.close();
    }

    @Test
    void importAKeyPickAModelAndAnEffortThenSaveThem() throws Exception {
        // An exported, quoted value must still import as sk-local.
        Files.writeString(home.resolve(".env"), "export OPENAI_API_KEY=\"sk-local\"\n");
        Files.createDirectories(home.resolve(".gemini"));
        Files.writeString(home.resolve(".gemini/.env"), "GEMINI_API_KEY=g-local\n");
        press("Import key…");
        assertInstanceOf(AIImportScreen.class, client.field_1755);
        // A key that is gone by the time it is chosen: the reason shows and nothing changes.
        Files.delete(home.resolve(".gemini/.env"));
        press("Gemini · .env");
        assertInstanceOf(AIImportScreen.class, client.field_1755);
        assertTrue(shown().contains("No Gemini key"), shown());
        press("OpenAI · .env");
        // A successful import returns to the same settings instance with its provider and key
        // field updated.
        assertSame(settings, client.field_1755);
        assertEquals(AIProviderKind.OPENAI, settings.providerKind());
        assertEquals("sk-local", field().method_1882());
        assertTrue(shown().contains("Key imported locally"), shown());

        press("Advanced…");
        assertInstanceOf(AIAdvancedScreen.class, client.field_1755);
        // The model list loads asynchronously; wait for the second model's button.
        await(() -> button(LoopbackAI.MODELS.get(1)) != null);
        press(LoopbackAI.MODELS.get(1));
        assertEquals(LoopbackAI.MODELS.get(1), settings.modelId());
        assertEquals(LoopbackAI.MODELS.get(1), field().method_1882());
        // The label shows the current effort, medium; one press moves it to high.
        press("Reasoning effort: medium  ›");
        assertEquals("high", settings.effort());
        press("Back");
        assertSame(settings, client.field_1755);

        press("Test & save");
        // Saving runs asynchronously; a fresh AISetup then confirms that model, effort and key
        // reached the disk.
        await(() -> shown().contains("Connected"));
        OpenAIProvider.Settings saved = new AISetup(config).load();
        assertEquals(LoopbackAI.MODELS.get(1), saved.astraModel);
        assertEquals("high", saved.codingReasoning);
        assertTrue(new AISetup(config).hasSavedKey(saved));
    }

    @Test
    void withoutAKeyTheListSaysWhyAndTheClaudeNoticeFollowsTheModelId() {
        // One press switches the provider kind; no key file exists in the temporary home for it.
        press("Provider: OpenAI  ›");
        assertEquals(AIProviderKind.OPENROUTER, settings.providerKind());
        press("Advanced…");
        await(() -> shown().contains("Add your API key"));
        assertFalse(shown().contains(AISettingsScreen.CLAUDE_NOTICE.substring(0, 20)));
        // The notice is found by its first 20 characters and follows each edit of the field live.
        field().method_1852("anthropic/claude-sonnet-4");
        assertEquals("anthropic/claude-sonnet-4", settings.modelId());
        assertTrue(shown().contains(AISettingsScreen.CLAUDE_NOTICE.substring(0, 20)), shown());
        field().method_1852("");
        assertFalse(shown().contains(AISettingsScreen.CLAUDE_NOTICE.substring(0, 20)));
        press("Back");
        assertSame(settings, client.field_1755);
        // Back keeps the model id as last typed, here empty.
        assertEquals("", settings.modelId());
    }

    private class_4185 button(String label) {
        // Returns the first class_4185 on the current screen whose field_22764 is true and whose
        // label matches exactly, or null if none does.
        for (class_339 widget : client.field_1755.buttons)
            if (widget instanceof class_4185 button && widget.field_22764
                    && button.message().getString().equals(label)) return button;
        return null;
    }

    private void press(String label) {
        class_4185 button = button(label);
        // The failure message lists everything drawn, to show which labels were there.
        assertTrue(button != null, "no button " + label + " on " + shown());
        button.method_25306();
    }

    private class_342 field() {
        // Returns the first class_342, so a screen with two fields yields the earlier one.
        for (class_339 widget : client.field_1755.buttons)
            if (widget instanceof class_342 text) return text;
        throw new AssertionError("no text field");
    }

    private String shown() {
        // Renders afresh on each call, so text checks see the current state.
        return String.join(" ", client.render().drawn);
    }

    /** Runs the client's queue until done, as its ticks would. */
    private void await(BooleanSupplier done) {
        // At most 1000 rounds of a 10 ms sleep and a tick, about 10 seconds, then the condition is
        // asserted with the screen text.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            client.tick();
        }
        assertTrue(done.getAsBoolean(), shown());
    }
}

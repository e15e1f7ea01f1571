/*
 * Checks that AISetup keeps provider settings in a JSON file under the config directory, readable
 * and writable only by its owner, and reports whether setup is still needed. It also checks that
 * each provider keeps its own model and key when the user switches between them. Other tests cover
 * recovery from an unreadable settings file and how the model list and the connection test use the
 * typed key against a LoopbackAI server. The last test covers the rules AIModelChoices.automatic
 * uses to pick a default chat model. Each test gets a fresh temporary config directory, so no
 * settings carry over between tests.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;

import host.ai.LoopbackAI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings and key file, the provider switch and the automatic model choice. */
class AISetupTest {
    /**
     * AISetup is built over this directory, so every settings file and backup the assertions
     * inspect lands here.
     */
    @TempDir
    Path config;

    @Test
    void setupSavesSettingsAndKeyOwnerOnlyAndSwitchingKeepsEachProvidersModel() throws Exception {
        AISetup setup = new AISetup(config);
        assertTrue(setup.needsSetup());
        // Before anything is saved, asking for a provider throws RequiredException instead of
        // returning one.
        assertThrows(AISetup.RequiredException.class, () -> setup.provider(Duration.ofSeconds(5)));
        OpenAIProvider.Settings settings = setup.load();
        settings.astraModel = "gpt-5";
        // The key is typed with spaces around it; hasSavedKey being true afterwards shows it was
        // still accepted.
        setup.save(settings, " sk-typed ");
        Path file = config.resolve("drasafen-openai.json");
        // rw------- means only the owner can read or write the file. The check relies on a POSIX
        // file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertFalse(setup.needsSetup());
        assertTrue(setup.hasSavedKey(setup.load()));

        // Switching to another provider gives that provider's own state: an empty model and no
        // saved key. Switching back to openai still yields its stored "gpt-5".
        OpenAIProvider.Settings other = setup.selectProvider(setup.load(), AIProviderKind.ANTHROPIC.id());
        assertEquals(AIProviderKind.ANTHROPIC, other.providerKind());
        assertEquals("anthropic", other.provider);
        assertEquals("", other.astraModel);
        assertFalse(setup.hasSavedKey(other));
        assertEquals("gpt-5", setup.selectProvider(other, "openai").astraModel);
        // An unknown provider id is an IOException, not a fallback to some default provider.
        assertThrows(IOException.class, () -> setup.selectProvider(other, "nobody"));

        // Saving another provider without typing a key keeps the first provider's key.
        other.astraModel = "claude-sonnet-4";
        setup.save(other, "");
        // Setup is needed again because the active anthropic settings have a model but no key of
        // their own.
        assertTrue(setup.needsSetup());
        assertTrue(setup.hasSavedKey(setup.selectProvider(setup.load(), "openai")));
    }

    @Test
    void unreadableSettingsAreReportedAndCanBeSetAside() throws Exception {
        AISetup setup = new AISetup(config);
        Files.writeString(config.resolve("drasafen-openai.json"), "{not json");
        // A malformed file makes load throw instead of quietly returning defaults, yet needsSetup
        // still answers true.
        assertThrows(IOException.class, setup::load);
        assertTrue(setup.needsSetup());
        // resetSettings moves the broken file aside as exactly one .bak- copy, and load then
        // starts from fresh settings.
        setup.resetSettings();
        assertFalse(setup.load().setupComplete);
        try (var files = Files.list(config)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("drasafen-openai.json.bak-")).count());
        }
    }

    @Test
    void modelsAndTestGoThroughTheTypedKeyAndThePickedModel() throws Exception {
        try (LoopbackAI ai = LoopbackAI.start()) {
            AISetup setup = new AISetup(config);
            OpenAIProvider.Settings settings = setup.load();
            settings.endpoint = ai.url();
            // An empty key fails before any model list is fetched, and the message names the API
            // key.
            IOException noKey = assertThrows(IOException.class, () -> setup.models(settings, ""));
            assertTrue(noKey.getMessage().contains("API key"), noKey.getMessage());
            // automatic picks the first entry of the list the loopback server reports.
            settings.astraModel = AIModelChoices.automatic(settings.providerKind(), setup.models(settings, "typed"));
            assertEquals(LoopbackAI.MODELS.getFirst(), settings.astraModel);
            setup.test(settings, "typed");
            settings.astraModel = "missing-model";
            // test sends a request with the chosen model, so an unknown model name surfaces as an
            // IOException.
            assertThrows(IOException.class, () -> setup.test(settings, "typed"));
        }
    }

    @Test
    void automaticModelPrefersTheProvidersChatModels() {
        // Out of embedding, speech, older and dated names, the plain chat name "gpt-5" is the one
        // chosen.
        assertEquals("gpt-5", AIModelChoices.automatic(AIProviderKind.OPENAI,
                List.of("text-embedding-3-large", "gpt-4o", "gpt-5-2025-08-07", "gpt-5", "tts-1")));
        assertEquals("anthropic/claude-sonnet-4", AIModelChoices.automatic(AIProviderKind.OPENROUTER,
                List.of("meta/llama-3", "anthropic/claude-sonnet-4", "gpt-5")));
        assertEquals("models/gemini-2.5-pro", AIModelChoices.automatic(AIProviderKind.GEMINI,
                List.of("models/embedding-001", "models/gemini-2.5-flash", "models/gemini-2.5-pro")));
        // When nothing in the list suits the provider, the answer is an empty string rather than
        // another provider's model.
        assertEquals("", AIModelChoices.automatic(AIProviderKind.ANTHROPIC, List.of("gpt-5", "text-embedding-3")));
        // Validity depends on the provider: OPENROUTER rejects the bare name "gpt-5", and OPENAI
        // rejects a name that contains a space.
        assertFalse(AIProviderKind.OPENROUTER.validModel("gpt-5"));
        assertFalse(AIProviderKind.OPENAI.validModel("gpt 5"));
        assertTrue(AIProviderKind.ANTHROPIC.validModel("claude-opus-4-1"));
    }
}

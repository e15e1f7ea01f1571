package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;

/**
 * The AI settings in the config directory: config/drasafen-openai.json holds the provider
 * settings and, under "keys", the saved key of each provider. The file is owner-only. A
 * provider's environment variable, when set, is used instead of its saved key.
 */
public final class AISetup {
    /** Thrown when a job needs the language model and no provider, model or key is set up. */
    public static final class RequiredException extends RuntimeException {
        public RequiredException(String message) {
            super(message);
        }
    }

    private final Path file;

    public AISetup(Path configDir) {
        file = configDir.resolve("drasafen-openai.json");
    }

    /** The saved settings, or the defaults when there are none yet. */
    public OpenAIProvider.Settings load() throws IOException {
        JsonObject saved = read();
        OpenAIProvider.Settings settings;
        try {
            settings = saved == null ? new OpenAIProvider.Settings()
                    : Discovery.JSON.fromJson(saved, OpenAIProvider.Settings.class);
        } catch (RuntimeException e) {
            throw new IOException("The AI settings file cannot be read: " + e.getMessage(), e);
        }
        return normalized(settings);
    }

    /** Moves an unreadable settings file aside (with its saved keys) so setup starts afresh. */
    public void resetSettings() throws IOException {
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS))
            Files.move(file, file.resolveSibling(file.getFileName() + ".bak-" + System.currentTimeMillis()),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A copy of the settings for another provider. Its model is the one saved for that provider, or
     * blank (chosen automatically) when the saved settings belong to another.
     */
    public OpenAIProvider.Settings selectProvider(OpenAIProvider.Settings settings, String id) throws IOException {
        AIProviderKind kind = null;
        for (AIProviderKind candidate : AIProviderKind.values())
            if (candidate.id().equals(id)) kind = candidate;
        if (kind == null) throw new IOException("Unknown AI provider: " + id);
        OpenAIProvider.Settings next = Discovery.JSON.fromJson(Discovery.JSON.toJson(settings), OpenAIProvider.Settings.class);
        OpenAIProvider.Settings saved = load();
        next.provider = kind.id();
        next.astraModel = saved.setupComplete && saved.provider.equals(kind.id()) ? saved.astraModel : "";
        return next;
    }

    /** The models the provider lists, using the typed key or else the available one. */
    public List<String> models(OpenAIProvider.Settings settings, String key) throws IOException {
        return new OpenAIProvider(settings, usableKey(settings, key), Duration.ofSeconds(30)).models();
    }

    /** A small billable request with the model and key; throws when it does not answer. */
    public void test(OpenAIProvider.Settings settings, String key) throws IOException {
        String reply = new OpenAIProvider(settings, usableKey(settings, key), Duration.ofSeconds(60))
                .text("Answer with the single word OK.", "Connection test", "");
        if (reply == null || reply.isBlank())
            throw new IOException(settings.providerKind().label() + " answered the test with nothing.");
    }

    /** Saves the settings as complete and, when one is typed, the provider's key. */
    public void save(OpenAIProvider.Settings settings, String key) throws IOException {
        OpenAIProvider.Settings saved = normalized(settings);
        saved.setupComplete = true;
        JsonObject previous = read();
        JsonObject keys = previous != null && previous.get("keys") instanceof JsonObject k ? k : new JsonObject();
        if (key != null && !key.isBlank()) keys.addProperty(saved.provider, key.strip());
        JsonObject out = Discovery.JSON.toJsonTree(saved).getAsJsonObject();
        out.add("keys", keys);
        write(out);
    }

    public boolean usesEnvironmentKey(OpenAIProvider.Settings settings) {
        String value = System.getenv(settings.providerKind().environmentKey());
        return value != null && !value.isBlank();
    }

    public boolean hasSavedKey(OpenAIProvider.Settings settings) {
        return !savedKey(settings.providerKind()).isEmpty();
    }

    /** True until setup is complete with a model and a key for the chosen provider. */
    public boolean needsSetup() {
        try {
            OpenAIProvider.Settings settings = load();
            return !settings.setupComplete || settings.astraModel.isBlank()
                    || !usesEnvironmentKey(settings) && !hasSavedKey(settings);
        } catch (IOException e) {
            return true;
        }
    }

    /** A client for the saved settings, or RequiredException when setup is not done or AI is off. */
    public OpenAIProvider provider(Duration timeout) throws IOException {
        OpenAIProvider.Settings settings = load();
        String key = usesEnvironmentKey(settings) ? System.getenv(settings.providerKind().environmentKey()).strip()
                : savedKey(settings.providerKind());
        if (!settings.setupComplete || !settings.enabled || settings.astraModel.isBlank() || key.isEmpty())
            throw new RequiredException("Set up an AI provider first: /ic ai, or the /imagine AI settings button.");
        return new OpenAIProvider(settings, key, timeout);
    }

    private String usableKey(OpenAIProvider.Settings settings, String typed) throws IOException {
        if (typed != null && !typed.isBlank()) return typed.strip();
        if (usesEnvironmentKey(settings)) return System.getenv(settings.providerKind().environmentKey()).strip();
        String saved = savedKey(settings.providerKind());
        if (saved.isEmpty()) throw new IOException("Paste or import your " + settings.providerKind().label() + " API key.");
        return saved;
    }

    private String savedKey(AIProviderKind kind) {
        try {
            JsonObject saved = read();
            JsonElement key = saved == null || !(saved.get("keys") instanceof JsonObject keys) ? null : keys.get(kind.id());
            return key == null || !key.isJsonPrimitive() ? "" : key.getAsString().strip();
        } catch (IOException e) {
            return "";
        }
    }

    private static OpenAIProvider.Settings normalized(OpenAIProvider.Settings settings) {
        OpenAIProvider.Settings defaults = new OpenAIProvider.Settings();
        if (settings.astraModel == null) settings.astraModel = defaults.astraModel;
        if (settings.generationMode == null) settings.generationMode = defaults.generationMode;
        if (settings.codingReasoning == null) settings.codingReasoning = defaults.codingReasoning;
        if (settings.referenceMode == null) settings.referenceMode = defaults.referenceMode;
        if (settings.endpoint == null) settings.endpoint = defaults.endpoint;
        settings.provider = settings.providerKind().id();
        return settings;
    }

    private JsonObject read() throws IOException {
        if (Files.isSymbolicLink(file)) throw new IOException("The AI settings file must not be a link.");
        if (!Files.isRegularFile(file)) return null;
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("The AI settings file cannot be read: " + e.getMessage(), e);
        }
    }

    /** Writes the file owner-only: a private temporary file beside it, then an atomic move. */
    private void write(JsonObject settings) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
                ? Files.createTempFile(parent, file.getFileName().toString(), ".tmp",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
                : Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, settings.toString());
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}

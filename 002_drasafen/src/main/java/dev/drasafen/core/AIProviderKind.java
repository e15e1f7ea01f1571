package dev.drasafen.core;

import java.util.Locale;

/**
 * The language-model providers the settings screen offers, in the order it cycles them. Each one
 * serves the same OpenAI-compatible chat endpoint at its own address; a setting may point a
 * provider elsewhere (see {@link OpenAIProvider#endpoint}).
 */
public enum AIProviderKind {
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1", "OPENAI_API_KEY"),
    OPENROUTER("openrouter", "OpenRouter", "https://openrouter.ai/api/v1", "OPENROUTER_API_KEY"),
    ANTHROPIC("anthropic", "Anthropic", "https://api.anthropic.com/v1", "ANTHROPIC_API_KEY"),
    GEMINI("gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai", "GEMINI_API_KEY");

    private final String id;
    private final String label;
    private final String endpoint;
    private final String environmentKey;

    AIProviderKind(String id, String label, String endpoint, String environmentKey) {
        this.id = id;
        this.label = label;
        this.endpoint = endpoint;
        this.environmentKey = environmentKey;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    /** The provider's own OpenAI-compatible base address, ending before /chat/completions. */
    public String endpoint() {
        return endpoint;
    }

    /** The environment variable that holds this provider's key. */
    public String environmentKey() {
        return environmentKey;
    }

    /** The provider with this id; OpenAI for an unknown or missing one. */
    public static AIProviderKind of(String id) {
        for (AIProviderKind kind : values())
            if (kind.id.equals(id)) return kind;
        return OPENAI;
    }

    /**
     * Whether a model id has this provider's form: OpenRouter names "vendor/model", Anthropic
     * "claude-…", Gemini "gemini-…" (optionally after "models/"), OpenAI a plain id.
     */
    public boolean validModel(String model) {
        if (model == null || !model.matches("[A-Za-z0-9._:/@-]{1,120}")) return false;
        String m = model.toLowerCase(Locale.ROOT);
        return switch (this) {
            case OPENAI -> !m.contains("/");
            case OPENROUTER -> m.matches("[^/]+/[^/]+");
            case ANTHROPIC -> m.startsWith("claude");
            case GEMINI -> m.replaceFirst("^models/", "").startsWith("gemini");
        };
    }
}

package dev.drasafen.core;

import java.util.List;
import java.util.Locale;

/** Picks a generation model from the ids a provider lists, when the player left the choice open. */
public final class AIModelChoices {
    private AIModelChoices() {}

    /** Ids that name no chat model: embeddings, speech, images, moderation and the like. */
    private static final List<String> NOT_CHAT = List.of("embed", "tts", "whisper", "audio", "realtime", "image",
            "dall-e", "moderation", "transcribe", "search", "computer-use", "instruct");

    /** Preferred families per provider, best first; the shortest matching id is the plain model. */
    private static List<String> preferred(AIProviderKind kind) {
        return switch (kind) {
            case OPENAI -> List.of("gpt-5", "gpt-4.1", "o4", "o3", "gpt-4o");
            case OPENROUTER -> List.of("openai/gpt-5", "anthropic/claude-sonnet", "google/gemini-2.5-pro",
                    "openai/gpt-4.1");
            case ANTHROPIC -> List.of("claude-sonnet", "claude-opus", "claude-3-7-sonnet", "claude");
            case GEMINI -> List.of("gemini-2.5-pro", "gemini-2.5-flash", "gemini");
        };
    }

    /**
     * The preferred chat model among the listed ids, else the first listed chat model of the
     * provider's form; "" when none fits.
     */
    public static String automatic(AIProviderKind kind, List<String> available) {
        List<String> chat = available.stream()
                .filter(kind::validModel)
                .filter(id -> NOT_CHAT.stream().noneMatch(id.toLowerCase(Locale.ROOT)::contains))
                .toList();
        for (String family : preferred(kind)) {
            String best = "";
            for (String id : chat) {
                String plain = id.toLowerCase(Locale.ROOT).replaceFirst("^models/", "");
                if (plain.startsWith(family) && (best.isEmpty() || id.length() < best.length())) best = id;
            }
            if (!best.isEmpty()) return best;
        }
        return chat.isEmpty() ? "" : chat.getFirst();
    }
}

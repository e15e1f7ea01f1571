/*
 * Runs one-at-a-time chat with a text model for any owner object, keeping a short history per
 * owner and persona. ask checks the message, reserves the conversation under the map's lock and
 * builds the prompt from the history. The model call then runs in the background, and the result
 * comes back on the server thread, which saves the exchange, frees the owner and runs one of the
 * two callbacks. The asking flag shared by both halves stops an owner from starting a second
 * question, with any persona, until the first one ends.
 */
package dev.drasafen.game;

import dev.drasafen.core.AISetup;
import dev.drasafen.core.OpenAIProvider;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Asynchronous persona chat for creations, mobs and world mods. Each owner (a mob, a block, a
 * rule or an item instance) holds one conversation with each persona, remembered while the owner
 * lives, and asks one question at a time. Answers and errors reach the callbacks on the server
 * thread.
 */
public final class NpcBrain {
    /** The exchanges a conversation remembers. */
    private static final int MEMORY = 8;
    /**
     * Checked before any state is touched, so a long message changes nothing.
     */
    private static final int MAX_MESSAGE = 1_000;

    private static final class Conversation {
        final Deque<String[]> exchanges = new ArrayDeque<>();
        /**
         * True from the moment a question is accepted until its answer or error reaches the server
         * thread.
         */
        boolean asking;
    }

    /** Conversations by owner and then by persona; an owner that is gone takes its conversations along. */
    private static final Map<Object, Map<String, Conversation>> CONVERSATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Asks the persona; false when refused: an empty persona or message, a message over 1000
     * characters, or a question of this owner still waiting.
     */
    public static boolean ask(MinecraftServer server, Object lifetimeOwner, String persona, String message,
                              Consumer<String> onText, Consumer<Throwable> onError) {
        if (persona == null || persona.isBlank() || message == null || message.isBlank()
                || message.length() > MAX_MESSAGE) return false;
        Conversation conversation;
        synchronized (CONVERSATIONS) {
            Map<String, Conversation> personas = CONVERSATIONS.computeIfAbsent(lifetimeOwner, o -> new java.util.HashMap<>());
            // One question per owner across all its personas: any pending one refuses the new
            // call.
            if (personas.values().stream().anyMatch(c -> c.asking)) return false;
            // The persona is stripped, so " Guard" and "Guard" share one conversation.
            conversation = personas.computeIfAbsent(persona.strip(), p -> new Conversation());
            conversation.asking = true;
        }
        StringBuilder history = new StringBuilder();
        // The history is read under the same lock that the completion step holds when it appends
        // to it.
        synchronized (CONVERSATIONS) {
            for (String[] exchange : conversation.exchanges)
                history.append("THEM: ").append(exchange[0]).append("\nYOU: ").append(exchange[1]).append('\n');
        }
        // The prompt is built once here; with no history the conversation section is left out.
        String instructions = "You are a character in a Minecraft world. Stay in character and answer in one to three "
                + "short sentences of plain text, in the language you are spoken to.\nCHARACTER: " + persona.strip()
                + (history.isEmpty() ? "" : "\nTHE CONVERSATION SO FAR:\n" + history);
        // A throw before the future exists becomes its failure, so the owner may ask again.
        CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv).background(() -> {
            // A new provider is built for each question from the loader's config directory, with a
            // 60 second timeout.
            OpenAIProvider provider = new AISetup(FabricLoader.getInstance().getConfigDir()).provider(Duration.ofSeconds(60));
            return provider.text(instructions, message.strip(), "low").strip();
        })).whenComplete((text, error) -> server.execute(() -> {
            synchronized (CONVERSATIONS) {
                // Cleared on success and on failure, so the owner can always ask again.
                conversation.asking = false;
                if (error == null) {
                    // Saves the stripped message with the answer and keeps only the newest 8: a
                    // ninth exchange pushes out the oldest.
                    conversation.exchanges.addLast(new String[] {message.strip(), text});
                    while (conversation.exchanges.size() > MEMORY) conversation.exchanges.removeFirst();
                }
            }
            if (error != null) {
                // Unwraps to the innermost cause, so wrappers such as CompletionException never
                // reach onError.
                Throwable cause = error;
                while (cause.getCause() != null) cause = cause.getCause();
                onError.accept(cause);
            } else {
                onText.accept(text);
            }
        }));
        // True only means the question was accepted; the answer or error arrives later through the
        // callbacks.
        return true;
    }

    private NpcBrain() {}
}

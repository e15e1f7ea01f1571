/*
 * Runs OpenAIProvider against one LoopbackAI server that is started before the tests and closed
 * after them. provider builds a fresh client for each call, pointed at that server's url with its
 * first listed model, the given key and a twenty-second timeout. The tests cover four things:
 * json's validate-and-retry loop, where a validator that throws sends its message back to the
 * model for another try; the limit on tries; the key check behind models; and the order in which
 * endpoint picks its address.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.ai.LoopbackAI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Answers through the provider client against the loopback stand-in: checks, feedback and tries. */
class OpenAIProviderTest {
    /**
     * Shared by every test in the class. start opens it and stop closes it, so a test must never
     * close it itself.
     */
    private static LoopbackAI ai;

    @BeforeAll
    static void start() throws IOException {
        ai = LoopbackAI.start();
    }

    @AfterAll
    static void stop() {
        ai.close();
    }

    private static OpenAIProvider provider(String key) {
        OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
        settings.endpoint = ai.url();
        settings.astraModel = LoopbackAI.MODELS.getFirst();
        return new OpenAIProvider(settings, key, Duration.ofSeconds(20));
    }

    /**
     * Forbids extra properties and requires both fields, with title at most 60 characters and
     * count from 1 to 9. The tests only read title from the answers.
     */
    private static final JsonObject SCHEMA = JsonParser.parseString("""
            {"type":"object","additionalProperties":false,"properties":{"title":{"type":"string","maxLength":60},
            "count":{"type":"integer","minimum":1,"maximum":9}},"required":["title","count"]}""").getAsJsonObject();

    @Test
    void rejectedAnswerGoesBackAsFeedbackForAnotherTry() throws Exception {
        List<String> titles = new ArrayList<>();
        // The 3 is the try limit. The validator throws on the first answer only, so json returns
        // the second answer and never uses a third try.
        JsonObject answer = provider("any-key").json("Name a thing.", "copper lantern", List.of(), "thing", SCHEMA,
                "low", 3, json -> {
                    titles.add(json.get("title").getAsString());
                    if (titles.size() == 1) throw new IllegalArgumentException("That title was rejected; try another");
                });
        // Exactly two validator calls proves the second answer passed and the loop stopped there.
        assertEquals(2, titles.size());
        assertTrue(titles.getFirst().contains("copper"), titles.getFirst());
        // The second answer is built from the feedback message, so the model saw the reason.
        assertTrue(titles.get(1).contains("rejected"), titles.get(1));
        assertEquals(titles.get(1), answer.get("title").getAsString());
    }

    @Test
    void triesAreBoundedAndTheLastReasonIsReported() {
        // A one-element array so the lambda can count its calls.
        int[] calls = {0};
        // With a limit of 2 and a validator that always throws, json stops after two calls and
        // rethrows the last exception. That is why the message ends in 2 and not 1.
        IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, () -> provider("any-key").json(
                "Name a thing.", "iron", List.of(), "thing", SCHEMA, "", 2, json -> {
                    calls[0]++;
                    throw new IllegalArgumentException("still wrong " + calls[0]);
                }));
        assertEquals(2, calls[0]);
        assertEquals("still wrong 2", failure.getMessage());
    }

    @Test
    void modelsNeedAKeyAndTextAnswersFollowTheInput() throws Exception {
        assertEquals(LoopbackAI.MODELS, provider("any-key").models());
        // A blank key is answered with HTTP 401, and the status reaches the caller inside the
        // IOException message.
        IOException refused = assertThrows(IOException.class, () -> provider(" ").models());
        assertTrue(refused.getMessage().contains("HTTP 401"), refused.getMessage());
        // Two different inputs must give two different replies, so the text answer depends on what
        // was sent.
        assertNotEquals(provider("k").text("Answer briefly.", "hello there", ""),
                provider("k").text("Answer briefly.", "goodbye friend", ""));
    }

    @Test
    void endpointIsThePropertyElseTheSettingElseTheProvidersOwn() {
        OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
        settings.provider = AIProviderKind.GEMINI.id();
        // clearProperty returns the old value, and the finally block puts it back, because a
        // system property is shared by the whole JVM.
        String previous = System.clearProperty(OpenAIProvider.ENDPOINT_PROPERTY);
        try {
            // With no property and no endpoint setting, the address falls back to the one
            // belonging to the GEMINI kind.
            assertEquals(AIProviderKind.GEMINI.endpoint(), OpenAIProvider.endpoint(settings));
            settings.endpoint = "http://127.0.0.1:9/v1/";
            assertEquals("http://127.0.0.1:9/v1", OpenAIProvider.endpoint(settings));
            System.setProperty(OpenAIProvider.ENDPOINT_PROPERTY, ai.url());
            // The system property wins over both the setting and the kind.
            assertEquals(ai.url(), OpenAIProvider.endpoint(settings));
        } finally {
            if (previous == null) System.clearProperty(OpenAIProvider.ENDPOINT_PROPERTY);
            else System.setProperty(OpenAIProvider.ENDPOINT_PROPERTY, previous);
        }
    }
}

/*
 * Calls an OpenAI-compatible HTTP API for the configured model. It can list the models, ask for
 * plain text, or ask for a JSON object held to a schema and retried until a caller's validator
 * accepts it. The public calls build a messages array. complete() wraps that array into a
 * chat-completions body, and send() adds the bearer key and timeout, posts through one shared
 * HttpClient, and turns status and parse failures into IOExceptions. content() then pulls out the
 * first choice's text. Settings are read on every call, not copied, so editing the Settings object
 * changes later requests, and endpoint() resolves the base address anew each time.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The client of the one chat protocol every offered provider serves (OpenAI-compatible
 * chat completions): a JSON answer that follows a schema and passes a check, or plain text.
 */
public final class OpenAIProvider {
    /** System property that points every provider at another address, such as a local stand-in. */
    public static final String ENDPOINT_PROPERTY = "drasafen.ai.endpoint";

    /** The provider settings, stored as config/drasafen-openai.json. */
    public static final class Settings {
        public boolean setupComplete;
        public boolean enabled = true;
        /** The generation model; blank until setup picks one. */
        public String astraModel = "";
        public String generationMode = "astra";
        /** Reasoning effort for code: low, medium or high. */
        public String codingReasoning = "medium";
        /** The provider id, always equal to providerKind().id(). */
        public String provider = AIProviderKind.OPENAI.id();
        /** "full" shows the model every style reference; otherwise only those matching the request. */
        public String referenceMode = "compact";
        /** Another base address for the provider's chat endpoint; blank for the provider's own. */
        public String endpoint = "";

        /**
         * Maps the stored id back to a kind. That kind's label() appears in every error message
         * here, and its endpoint() is the last fallback for the base address.
         */
        public AIProviderKind providerKind() {
            return AIProviderKind.of(provider);
        }
    }

    /** Checks an answer; an IllegalArgumentException's message goes back to the model for another try. */
    @FunctionalInterface
    public interface Validator {
        void check(JsonObject answer);
    }

    /**
     * One client is shared by every instance. Its 20-second limit covers only opening a
     * connection; each request's own limit is the timeout given to the constructor.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    private final Settings settings;
    /**
     * Sent as a bearer token on every request, including the model listing.
     */
    private final String key;
    private final Duration timeout;

    public OpenAIProvider(Settings settings, String key, Duration timeout) {
        this.settings = settings;
        this.key = key;
        this.timeout = timeout;
    }

    public Settings settings() {
        return settings;
    }

    /** The base address: the system property, else the settings' endpoint, else the provider's own. */
    public static String endpoint(Settings settings) {
        // The system property wins even over a per-settings endpoint, so one JVM flag redirects
        // every instance at once.
        String override = System.getProperty(ENDPOINT_PROPERTY, "");
        String base = !override.isBlank() ? override
                : settings.endpoint != null && !settings.endpoint.isBlank() ? settings.endpoint
                : settings.providerKind().endpoint();
        // Trailing slashes are removed so that appending "/models" or "/chat/completions" never
        // gives a double slash; for example "base/v1//" becomes "base/v1".
        return base.strip().replaceAll("/+$", "");
    }

    /** The model ids the provider lists for this key. */
    public List<String> models() throws IOException {
        // A plain GET; send() still adds the key and the timeout.
        JsonObject reply = send(HttpRequest.newBuilder(URI.create(endpoint(settings) + "/models")).GET());
        List<String> ids = new ArrayList<>();
        // A reply without a data array, or entries without an id, are skipped rather than failing,
        // so an unexpected reply shape yields an empty list.
        if (reply.get("data") instanceof JsonArray data)
            for (JsonElement model : data)
                if (model.isJsonObject() && model.getAsJsonObject().has("id"))
                    ids.add(model.getAsJsonObject().get("id").getAsString());
        return ids;
    }

    /** A plain text answer. */
    public String text(String instructions, String input, String effort) throws IOException {
        JsonArray messages = new JsonArray();
        messages.add(message("system", instructions));
        messages.add(message("user", input));
        // No response_format is sent, so the model may answer in any form, and effort is forwarded
        // only when it is not blank.
        return content(complete(messages, null, effort));
    }

    /**
     * A JSON object that follows the schema and passes the validator. A reply that is not a JSON
     * object, or that the validator rejects, is answered with the reason and asked again, up to
     * attempts times; then the last reason is thrown as an IllegalArgumentException.
     */
    public JsonObject json(String instructions, String input, List<ReferenceImages.Image> images, String name,
                           JsonObject schema, String effort, int attempts, Validator validator) throws IOException {
        JsonArray messages = new JsonArray();
        messages.add(message("system", instructions));
        JsonObject user = message("user", input);
        // With images, the user message's plain string content is replaced by a parts array: the
        // input text first, then one data URL per image with its bytes base64-encoded inline. The
        // request grows by about four thirds of each image's size, so a 1 MiB picture adds about
        // 1.4 million characters.
        if (images != null && !images.isEmpty()) {
            JsonArray parts = new JsonArray();
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("text", input);
            parts.add(text);
            for (ReferenceImages.Image image : images) {
                JsonObject url = new JsonObject();
                url.addProperty("url", "data:" + image.mimeType() + ";base64,"
                        + Base64.getEncoder().encodeToString(image.bytes()));
                JsonObject part = new JsonObject();
                part.addProperty("type", "image_url");
                part.add("image_url", url);
                parts.add(part);
            }
            user.add("content", parts);
        }
        messages.add(user);
        JsonObject format = new JsonObject();
        format.addProperty("type", "json_schema");
        JsonObject spec = new JsonObject();
        spec.addProperty("name", name);
        // strict asks the server to hold the reply to the schema. The local parse and validator
        // still run because an answer the validator rejects can still come back.
        spec.addProperty("strict", true);
        spec.add("schema", schema);
        format.add("json_schema", spec);
        String problem = "no answer";
        // Math.max(1, attempts) makes at least one request even for zero or negative attempts.
        // With attempts = 3 there are at most three requests, each carrying the whole conversation
        // so far.
        for (int attempt = 1; attempt <= Math.max(1, attempts); attempt++) {
            // IOExceptions from the request are not caught in this loop, so a network or HTTP
            // failure ends the call at once instead of using up a retry.
            String reply = content(complete(messages, format, effort));
            try {
                JsonElement parsed;
                try {
                    parsed = JsonParser.parseString(reply);
                } catch (JsonParseException e) {
                    throw new IllegalArgumentException("The answer is not valid JSON: " + e.getMessage());
                }
                if (!parsed.isJsonObject()) throw new IllegalArgumentException("The answer must be one JSON object.");
                validator.check(parsed.getAsJsonObject());
                return parsed.getAsJsonObject();
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException
                     | NullPointerException | ClassCastException rejected) {
                // The caught types include what Gson accessors throw on a wrongly shaped field and
                // the NullPointerException of a missing one, so a validator that reads fields
                // directly still produces a retry rather than an escape. An exception with no
                // message is described by its toString().
                problem = rejected.getMessage() == null ? rejected.toString() : rejected.getMessage();
                // The rejected reply and the reason are appended as an assistant turn and a user
                // turn, so the next attempt sees its own mistake; messages only grows within one
                // call.
                messages.add(message("assistant", reply));
                messages.add(message("user", "Your answer was rejected: " + problem
                        + "\nReturn the complete corrected JSON object."));
            }
        }
        // Reached only after every attempt was rejected, and it reports the last reason, not the
        // first.
        throw new IllegalArgumentException(problem);
    }

    private JsonObject complete(JsonArray messages, JsonObject format, String effort) throws IOException {
        // Checked before any network call, so an unset model fails at once with a readable
        // message.
        if (settings.astraModel == null || settings.astraModel.isBlank())
            throw new IOException("No model is selected for " + settings.providerKind().label() + ".");
        JsonObject body = new JsonObject();
        body.addProperty("model", settings.astraModel);
        body.add("messages", messages);
        // Only json() passes a format; text() passes null and so sends no response_format.
        if (format != null) body.add("response_format", format);
        // A blank or null effort leaves out reasoning_effort entirely, so the provider's default
        // applies.
        if (effort != null && !effort.isBlank()) body.addProperty("reasoning_effort", effort);
        return send(HttpRequest.newBuilder(URI.create(endpoint(settings) + "/chat/completions"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private JsonObject send(HttpRequest.Builder request) throws IOException {
        HttpResponse<String> response;
        try {
            // The Authorization header and the per-request timeout are added here, so GET and POST
            // paths both carry them; an expired timeout comes out of HTTP.send as an IOException.
            response = HTTP.send(request.header("Authorization", "Bearer " + key).timeout(timeout).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an IOException, so callers further
            // up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("The request to " + settings.providerKind().label() + " was cancelled.");
        }
        String label = settings.providerKind().label();
        // Auth failures are reported before the body is parsed, so a refused key always gets this
        // specific message even when the body is not JSON.
        if (response.statusCode() == 401 || response.statusCode() == 403)
            throw new IOException(label + " refused the API key (HTTP " + response.statusCode() + ").");
        JsonObject reply;
        try {
            // Any body that is not a JSON object, whatever the status, becomes the "unreadable
            // answer" IOException, which carries the status code but no reason.
            reply = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException(label + " sent an unreadable answer (HTTP " + response.statusCode() + ").");
        }
        if (response.statusCode() != 200) {
            // Uses error.message when present, else "no details". For example, a 429 whose body is
            // {"error":{"message":"rate limit"}} becomes "<label> answered HTTP 429: rate limit".
            String reason = reply.get("error") instanceof JsonObject error && error.has("message")
                    ? error.get("message").getAsString() : "no details";
            throw new IOException(label + " answered HTTP " + response.statusCode() + ": " + reason);
        }
        return reply;
    }

    private String content(JsonObject reply) throws IOException {
        try {
            // Only the first choice is read. A missing or wrongly typed step anywhere in
            // choices[0].message.content throws a runtime exception that the catch turns into one
            // IOException.
            JsonObject message = reply.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
            // A non-null refusal is reported instead of the content. Being an IOException, it is
            // not caught by the RuntimeException handler and passes out unchanged.
            if (message.has("refusal") && !message.get("refusal").isJsonNull())
                throw new IOException("The model declined: " + message.get("refusal").getAsString());
            return message.get("content").getAsString();
        } catch (RuntimeException e) {
            throw new IOException(settings.providerKind().label() + " sent no answer text.");
        }
    }

    /**
     * Builds a message whose content is a string; json() may afterwards replace the user message's
     * content with a parts array.
     */
    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }
}

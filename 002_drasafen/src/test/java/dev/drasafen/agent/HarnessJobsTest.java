/*
 * Drives the item-creation harness end to end: a shared host enables it with /ic mcp start, the
 * connection file supplies url and token, and each operation is posted as JSON while the host
 * ticks until the reply arrives. Expensive steps are cached across tests: authored() produces one
 * draft from a loopback AI, and published() previews and publishes it once, so later tests reuse
 * the same creation id. One test stops and restarts the harness and swaps in the new connection,
 * which every later request then uses.
 */
package dev.drasafen.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.OpenAIProvider;
import dev.drasafen.game.Stacks;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1799;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The creation harness as an operator opens it with /ic mcp and an outside agent calls it over loopback HTTP. */
class HarnessJobsTest {
    static {
        // Lets the client send a wrong Host header, as a browser page aiming at the port could.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }
    /**
     * Built after the static block, since static initializers run in textual order, so the header
     * property is already set when the client is created.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path run;
    static Host host;
    /**
     * Parsed connection file; reassigned when a test restarts the harness and receives a new
     * token.
     */
    static JsonObject connection;
    /**
     * Cached raw draft; callers only ever get deep copies, so one test's edits cannot leak into
     * another.
     */
    static JsonObject authored;
    static List<JsonObject> published;

    @BeforeAll
    static void startHarness() throws Exception {
        host = HostLauncher.start(run);
        // The connection file must exist before it is read, so the harness is enabled first.
        assertTrue(host.command("/ic mcp start").getFirst().contains("harness enabled"));
        connection = connection();
    }

    @AfterAll
    static void stopServer() {
        host.stop();
        // The session ends with its server, and so does its connection file.
        assertFalse(Files.exists(run.resolve("config/imagine-mcp-session.json")));
    }

    static JsonObject connection() throws IOException {
        return JsonParser.parseString(Files.readString(run.resolve("config/imagine-mcp-session.json"))).getAsJsonObject();
    }

    /** Sends a request as the agent, ticking the server until the answer arrives. */
    static HttpResponse<String> send(UnaryOperator<HttpRequest.Builder> request) throws Exception {
        // sendAsync lets this thread keep ticking the host while the request waits. The
        // Authorization and Content-Type headers are added before the caller's operator runs, so
        // tests can replace them with setHeader.
        CompletableFuture<HttpResponse<String>> reply = HTTP.sendAsync(request.apply(HttpRequest.newBuilder(
                        URI.create(connection.get("url").getAsString()))
                .header("Authorization", "Bearer " + connection.get("token").getAsString())
                .header("Content-Type", "application/json")).build(), HttpResponse.BodyHandlers.ofString());
        while (!reply.isDone()) host.tick(1);
        // After isDone this get returns at once; a failed exchange surfaces as an exception, which
        // the stop test expects.
        return reply.get();
    }

    /** Calls one operation and returns its envelope, {ok, data} or {ok:false, error}. */
    static JsonObject call(String operation, JsonObject arguments) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("operation", operation);
        body.add("arguments", arguments);
        HttpResponse<String> reply = send(request -> request.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        // Every operation, even a failing one, answers 200 with no-store caching; failures live in
        // the envelope's error field.
        assertEquals(200, reply.statusCode());
        assertEquals("no-store", reply.headers().firstValue("Cache-Control").orElse(""));
        return JsonParser.parseString(reply.body()).getAsJsonObject();
    }

    static JsonObject data(String operation, JsonObject arguments) throws Exception {
        JsonObject reply = call(operation, arguments);
        // The envelope is printed only if ok is false.
        assertTrue(reply.get("ok").getAsBoolean(), reply::toString);
        return reply.getAsJsonObject("data");
    }

    static JsonObject arguments(String... pairs) {
        JsonObject arguments = new JsonObject();
        // pairs alternates names and string values and must have even length; non-string arguments
        // are added by the caller.
        for (int i = 0; i < pairs.length; i += 2) arguments.addProperty(pairs[i], pairs[i + 1]);
        return arguments;
    }

    /** A draft written to the harness's authored_schema, as an outside author would (here the AI stand-in). */
    static synchronized JsonObject authored() throws Exception {
        // Built once per class under the method's lock: the harness supplies the schema, then a
        // loopback AI server answers with a draft that fits it and is closed afterwards.
        if (authored == null) {
            JsonObject schema = data("harness", arguments("request", "ember lantern")).getAsJsonObject("authored_schema");
            try (LoopbackAI ai = LoopbackAI.start()) {
                OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
                settings.endpoint = ai.url();
                settings.astraModel = LoopbackAI.MODELS.getFirst();
                authored = new OpenAIProvider(settings, "key", Duration.ofSeconds(20))
                        .json("Design it.", "ember lantern", List.of(), "creation", schema, "", 1, answer -> {});
            }
        }
        return authored.deepCopy();
    }

    static JsonObject draft(String requestId) throws Exception {
        JsonObject draft = arguments("request", "ember lantern", "request_id", requestId);
        draft.add("authored", authored());
        return draft;
    }

    /**
     * Previews the draft, publishes it with a wrong and then the previewed hash, and publishes it again, once for
     * the class; returns the replies in that order.
     */
    static synchronized List<JsonObject> published() throws Exception {
        if (published == null) {
            // Order matters: the preview supplies package_hash, a leading 0 makes a longer hash
            // that cannot equal it, and List.of evaluates its arguments left to right, so the
            // correct publish runs before its retry.
            JsonObject draft = draft("order-0001");
            JsonObject preview = call("preview_creation", draft);
            String hash = preview.getAsJsonObject("data").get("package_hash").getAsString();
            draft.addProperty("expected_hash", "0" + hash);
            JsonObject wrong = call("publish_creation", draft);
            draft.addProperty("expected_hash", hash);
            published = List.of(preview, wrong, call("publish_creation", draft), call("publish_creation", draft));
        }
        return published;
    }

    static String publishedId() throws Exception {
        // Reads creation_id from the preview's data, the first cached reply.
        return published().getFirst().getAsJsonObject("data").get("creation_id").getAsString();
    }

    @Test
    void mcpStartWritesTheConnectionFileAndStopRemovesIt() throws Exception {
        Path file = run.resolve("config/imagine-mcp-session.json");
        assertTrue(host.command("/ic mcp status").getFirst().contains("is ON"));
        // Owner read and write only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertTrue(connection.get("url").getAsString().matches("http://127\\.0\\.0\\.1:\\d+/agent"));
        assertEquals(43, connection.get("token").getAsString().length());
        assertEquals("1.21.1", connection.get("minecraft_version").getAsString());
        // A second start keeps the session and its token.
        host.command("/ic mcp start");
        // Starting while already on rewrites nothing: the re-read file equals the first.
        assertEquals(connection, connection());

        assertTrue(host.command("/ic mcp stop").getFirst().contains("stopped"));
        assertFalse(Files.exists(file));
        assertTrue(host.command("/ic mcp").getFirst().contains("is OFF"));
        // Nothing listens after stop, so the request fails before any reply.
        assertThrows(Exception.class, () -> send(request -> request.POST(HttpRequest.BodyPublishers.ofString("{}"))));

        host.command("/ic mcp start");
        JsonObject old = connection;
        // A fresh start issues a new token, so connection is swapped for every later request, and
        // the status call proves it works.
        connection = connection();
        assertNotEquals(old.get("token"), connection.get("token"));
        assertEquals("item_creation_harness", data("status", new JsonObject()).get("scope").getAsString());
    }

    @Test
    void statusNamesTheVersionTickAndOnlinePlayers() throws Exception {
        host.tick(3);
        JsonObject status = data("status", new JsonObject());
        assertEquals("1.21.1", status.get("minecraft_version").getAsString());
        // At least, because ticks from earlier requests also count.
        assertTrue(status.get("server_tick").getAsInt() >= 3);
        // Takes the first listed player, which must be the host player.
        JsonObject player = status.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Host", player.get("name").getAsString());
        assertEquals(Host.PROFILE.getId().toString(), player.get("uuid").getAsString());
    }

    @Test
    void harnessGivesTheAuthoringContract() throws Exception {
        JsonObject contract = data("harness", arguments("request", "ember lantern"));
        assertEquals("ember lantern", contract.get("request").getAsString());
        // Searches the required array's JSON text for the quoted name program.
        assertTrue(contract.getAsJsonObject("authored_schema").getAsJsonArray("required").toString().contains("\"program\""));
        assertTrue(contract.get("instructions").getAsString().length() > 100);
        assertTrue(contract.getAsJsonArray("steps").toString().contains("publish_creation"));
    }

    @Test
    void lookupJavaDescribesAGameClassFilteredByMembers() throws Exception {
        // Only method_7947 is requested, so method_7960 must be absent from the text; an unknown
        // class still answers ok, with text starting Class not found.
        JsonObject lookup = arguments("class_name", "net.minecraft.class_1799");
        lookup.add("members", JsonParser.parseString("[\"method_7947\"]"));
        String text = call("lookup_java", lookup).get("data").getAsString();
        assertTrue(text.startsWith("net.minecraft.class_1799 extends"), text);
        assertTrue(text.contains("int method_7947()"), text);
        assertFalse(text.contains("method_7960"), text);
        assertTrue(call("lookup_java", arguments("class_name", "net.minecraft.NoSuchThing")).get("data").getAsString()
                .startsWith("Class not found"));
        // Thirteen filters exceed the limit of 12 and come back as an error.
        lookup.add("members", JsonParser.parseString("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\",\"k\",\"l\",\"m\"]"));
        assertEquals("At most 12 member filters", call("lookup_java", lookup).get("error").getAsString());
    }

    @Test
    void compileJavaAuthorizesServerAndClientModules() throws Exception {
        JsonObject program = authored().getAsJsonObject("program");
        // compile_java without side compiles as server code and reports gameplay_verified false;
        // wasAuthored then knows the source.
        String source = program.get("source").getAsString();
        JsonObject server = data("compile_java", arguments("source", source));
        assertTrue(server.get("compiled").getAsBoolean());
        assertFalse(server.get("gameplay_verified").getAsBoolean());
        assertEquals(Discovery.hash(source), server.get("source_sha256").getAsString());
        assertTrue(JavaPrograms.wasAuthored(source));
        String client = program.get("clientSource").getAsString();
        assertEquals("client", data("compile_java", arguments("source", client, "side", "client")).get("side").getAsString());
        assertTrue(JavaPrograms.wasVisualAuthored(client));
        // A source that does not compile is reported in error, not by HTTP status.
        assertTrue(call("compile_java", arguments("source", "public class Behavior { not java }")).get("error").getAsString()
                .contains("compilation failed"));
        // Only server and client are accepted for side.
        assertEquals("side must be server or client", call("compile_java", arguments("source", source, "side", "both"))
                .get("error").getAsString());
    }

    @Test
    void previewShowsThePngAndPublishingChecksTheHashOnce() throws Exception {
        // Replies come in published() order: preview, wrong hash, publish, retry.
        List<JsonObject> replies = published();
        JsonObject report = replies.getFirst().getAsJsonObject("data");
        assertEquals("observed", report.getAsJsonObject("visual_preview").get("status").getAsString());
        byte[] png = Base64.getDecoder().decode(report.get("preview_png").getAsString());
        // The decoded preview must open with the first four bytes of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertTrue(replies.get(1).get("error").getAsString().startsWith("Draft differs"));
        JsonObject done = replies.get(2).getAsJsonObject("data");
        assertTrue(done.get("published").getAsBoolean());
        // The publish reply carries no preview image.
        assertFalse(done.has("preview_png"));
        String id = report.get("creation_id").getAsString();
        // The receipt written under world/drasafen/mcp-publications records the same package_hash
        // the preview reported.
        JsonObject receipt = JsonParser.parseString(Files.readString(run.resolve("world/drasafen/mcp-publications")
                .resolve(id + ".json"))).getAsJsonObject();
        assertEquals(report.get("package_hash"), receipt.get("package_hash"));
        assertTrue(Files.exists(run.resolve("world/drasafen/program-sources").resolve(id + ".client.java")));
        // A retry of the same package succeeds without publishing twice.
        assertTrue(replies.get(3).getAsJsonObject("data").get("published").getAsBoolean(), replies.get(3)::toString);

        // A draft naming an unregistered reward is refused by the same checks as a model's answer.
        JsonObject mob = JsonParser.parseString("{\"nativeType\":null,\"lootTable\":null,\"lootMode\":\"drops\","
                + "\"ownerPickup\":false,\"drops\":[{\"item\":\"minecraft:no_such_item\",\"chance\":1,\"min\":1,\"max\":1}]}")
                .getAsJsonObject();
        JsonObject bad = draft("order-0003");
        // Editing this draft leaves the cache alone, since authored() returns a deep copy.
        bad.getAsJsonObject("authored").getAsJsonObject("traits").add("mob", mob);
        assertEquals("Unregistered reward item: minecraft:no_such_item", call("preview_creation", bad).get("error").getAsString());
    }

    @Test
    void giveCreationDeliversOncePerDeliveryId() throws Exception {
        String id = publishedId();
        JsonObject give = arguments("id", id, "delivery_id", "delivery-0001");
        // The first delivery under delivery-0001 puts exactly one item in the host player's
        // inventory.
        JsonObject delivered = data("give_creation", give);
        assertEquals("delivered", delivered.get("delivery_status").getAsString());
        assertEquals(Host.PROFILE.getId().toString(), delivered.get("player_uuid").getAsString());
        assertEquals(1, held(id));

        // The same delivery_id again is recognised as a duplicate and leaves the count at 1.
        JsonObject again = data("give_creation", give);
        assertTrue(again.get("duplicate_prevented").getAsBoolean());
        assertEquals("delivered", again.get("delivery_status").getAsString());
        assertEquals(1, held(id));
        // A delivery_id like short is refused; only the error prefix is checked.
        assertTrue(call("give_creation", arguments("id", id, "delivery_id", "short")).get("error").getAsString()
                .startsWith("delivery_id must"));
    }

    /** How many of the creation the host player carries. */
    static int held(String id) {
        // Counts on the server thread through runOnServer, summing method_7947 of every slot whose
        // Stacks.definition id equals id.
        return host.runOnServer(() -> {
            int count = 0;
            for (int slot = 0; slot < host.player().method_31548().method_5439(); slot++) {
                class_1799 stack = host.player().method_31548().method_5438(slot);
                // method_7960 and the null definition are tested first, so id() is never called on
                // null.
                if (!stack.method_7960() && Stacks.definition(stack) != null && id.equals(Stacks.definition(stack).id()))
                    count += stack.method_7947();
            }
            return count;
        });
    }

    @Test
    void listAndGetCreationsReadTheCatalog() throws Exception {
        String id = publishedId();
        JsonObject search = arguments("search", "ember");
        search.addProperty("limit", 5);
        // Expects the published creation to be the first match for ember.
        JsonObject first = call("list_creations", search).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(id, first.get("id").getAsString());
        assertEquals("material", first.get("family").getAsString());
        // A limit of 51 is just past the allowed 1..50.
        search.addProperty("limit", 51);
        assertEquals("limit must be an integer in 1..50", call("list_creations", search).get("error").getAsString());
        JsonObject creation = data("get_creation", arguments("id", id));
        // get_creation returns the stored draft's readableName and its program source.
        assertEquals(authored().get("readableName").getAsString(), creation.get("readableName").getAsString());
        assertTrue(creation.getAsJsonObject("program").get("source").getAsString().contains("class Behavior"));
        assertEquals("Creation not found", call("get_creation", arguments("id", "missing")).get("error").getAsString());
    }

    @Test
    void requestsOutsideTheProtocolAreRefusedInOrder() throws Exception {
        String url = connection.get("url").getAsString();
        HttpRequest.BodyPublisher empty = HttpRequest.BodyPublishers.ofString("{}");
        // Each check comes before the next, so a request failing two of them gets the earlier answer.
        UnaryOperator<HttpRequest.Builder> wrongToken = request -> request.setHeader("Authorization", "Bearer wrong");
        // The wrong token rides on the first four requests, so their 404 and 403 answers show
        // path, Origin and Host are checked before the token.
        assertEquals(404, send(request -> wrongToken.apply(request).uri(URI.create(url + "/other")).POST(empty)).statusCode());
        assertEquals(403, send(request -> wrongToken.apply(request).header("Origin", "http://example.invalid").POST(empty)).statusCode());
        assertEquals(403, send(request -> wrongToken.apply(request).header("Host", "attacker.invalid").POST(empty)).statusCode());
        assertEquals(401, send(request -> wrongToken.apply(request).GET()).statusCode());
        // With the real token, a GET with text/plain gets 405, so the method is checked before the
        // content type.
        assertEquals(405, send(request -> request.setHeader("Content-Type", "text/plain").GET()).statusCode());
        assertEquals(415, send(request -> request.setHeader("Content-Type", "text/plain").POST(empty)).statusCode());
        // One byte over MAX_BYTES with everything else valid yields 413.
        byte[] large = new byte[AgentBridge.MAX_BYTES + 1];
        Arrays.fill(large, (byte) ' ');
        assertEquals(413, send(request -> request.POST(HttpRequest.BodyPublishers.ofByteArray(large))).statusCode());
        // Valid JSON that is not an object gets 400; an unknown operation still gets 200, with the
        // error in the envelope.
        assertEquals(400, send(request -> request.POST(HttpRequest.BodyPublishers.ofString("[1]"))).statusCode());
        assertEquals("Unknown creation-harness operation: teleport", call("teleport", new JsonObject()).get("error").getAsString());
    }
}

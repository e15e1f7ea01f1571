/*
 * Runs an opt-in HTTP endpoint on the loopback address that lets a local client holding the
 * session token read game status, look up and compile Java sources, and preview, publish and
 * deliver creations. The "ic mcp" command starts or stops one Session at a time. Start writes the
 * URL and token to a connection file; stop, which also runs when the server stops, shuts
 * everything down and removes that file. Each request passes the checks in handle, then dispatch
 * routes it by operation. Work on game state goes to the server thread through onGame, and check
 * re-tests the session, a cancellation flag and a 30-second deadline along the way. Publications
 * and deliveries leave JSON receipt files under the world folder, so a repeated request with the
 * same identifiers is recognised.
 */
package dev.drasafen.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.CreationLimits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ExternalAuthoring;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.ResearchState;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishDropCommands;
import dev.drasafen.runtime.JavaPrograms;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Disabled-by-default external API for creation authors. It exposes only harness + creation tools. */
public final class AgentBridge {
    /**
     * Largest accepted request body, 2 * 1024 * 1024 = 2,097,152 bytes; handle reads one byte
     * beyond this so that an oversize body can be detected.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final Gson JSON = Discovery.JSON;
    /**
     * The single live session, or null. It is volatile because command handlers, HTTP worker
     * threads and the server-stop hook all read it. Handlers compare against it to reject work
     * belonging to a session that has been stopped or replaced.
     */
    private static volatile Session current;

    /**
     * Everything one enabled connection owns: its server, HTTP server, worker pool, connection
     * file path and token. start builds it, and either stop or the failure path in start tears it
     * down.
     */
    private static final class Session {
        final MinecraftServer game;
        final HttpServer http;
        final ThreadPoolExecutor workers;
        final Path file;
        final String token;
        /**
         * The exact expected Authorization header, encoded once so that handle can compare raw
         * bytes with MessageDigest.isEqual.
         */
        final byte[] authorization;
        /**
         * Cleared before shutdown begins, so that check fails for in-flight requests.
         */
        volatile boolean active = true;
        Session(MinecraftServer game) throws Exception {
            this.game = game;
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
            // Two fixed threads and a queue of 8; AbortPolicy rejects any further task instead of
            // growing. The threads are daemons, so they never keep the JVM running.
            workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
                    runnable -> { Thread thread = new Thread(runnable, "Imagine-agent"); thread.setDaemon(true); return thread; },
                    new ThreadPoolExecutor.AbortPolicy());
            // 32 random bytes (256 bits) become the token; URL-safe base64 without padding gives
            // ceil(256 / 6) = 43 characters.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            authorization = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
            file = FabricLoader.getInstance().getConfigDir().resolve("imagine-mcp-session.json").toAbsolutePath();
        }
    }

    private AgentBridge() {}

    public static void init() {
        // Registers /ic mcp with start, stop and status subcommands, all gated by
        // WishDropCommands::allowed; a bare /ic mcp behaves like status.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(
                class_2170.method_9247("ic").then(class_2170.method_9247("mcp").requires(WishDropCommands::allowed)
                        .executes(c -> status(c.getSource()))
                        .then(class_2170.method_9247("start").executes(c -> start(c.getSource())))
                        .then(class_2170.method_9247("stop").executes(c -> {
                            // stop acts only if the current session belongs to this source's
                            // server, but the reply below is sent either way.
                            stop(c.getSource().method_9211());
                            reply(c.getSource(), "MCP creation harness stopped.");
                            return 1;
                        }))
                        .then(class_2170.method_9247("status").executes(c -> status(c.getSource()))))));
        // Server shutdown reuses stop, so the session and its connection file do not outlive the
        // server.
        ServerLifecycleEvents.SERVER_STOPPING.register(AgentBridge::stop);
    }

    private static void reply(class_2168 source, String message) {
        source.method_9226(() -> class_2561.method_43470(message), false);
    }

    /**
     * Reports ON only when a session exists, is active and belongs to this source's server, so a
     * session owned by another server shows as OFF here; it always returns 1.
     */
    private static int status(class_2168 source) {
        Session session = current;
        reply(source, session != null && session.active && session.game == source.method_9211()
                ? "MCP creation harness is ON. Connection file: " + session.file
                : "MCP creation harness is OFF. /ic mcp start enables item authoring for local agents.");
        return 1;
    }

    /**
     * A repeated start on the same server just reports status, while a session owned by another
     * server makes it fail with 0. Current is set before http.start, and handle rejects any
     * session that is not current, so no request is served for a session that never became
     * current.
     */
    private static int start(class_2168 source) {
        if (current != null) {
            if (current.game != source.method_9211()) {
                source.method_9213(class_2561.method_43470("Another world already owns the agent connection."));
                return 0;
            }
            return status(source);
        }
        Session session = null;
        try {
            session = new Session(source.method_9211());
            // Refuses a connection path that is a symbolic link; the exception takes the cleanup
            // path below.
            if (Files.isSymbolicLink(session.file)) throw new IllegalStateException("Connection file must not be a symlink");
            JsonObject connection = new JsonObject();
            connection.addProperty("url", "http://127.0.0.1:" + session.http.getAddress().getPort() + "/agent");
            connection.addProperty("token", session.token);
            connection.addProperty("minecraft_version", BridgeVersion.minecraft());
            Catalog.atomicWrite(session.file, connection.toString());
            try {
                // Owner read/write only. File systems without POSIX attributes throw
                // UnsupportedOperationException, which is ignored, so there the file keeps its
                // default permissions.
                Files.setPosixFilePermissions(session.file, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {}
            Session active = session;
            session.http.createContext("/agent", exchange -> handle(active, exchange));
            session.http.setExecutor(session.workers);
            current = session;
            session.http.start();
            reply(source, "MCP item-creation harness enabled for local agents (author, compile, preview and deliver creations). "
                    + "/ic mcp stop revokes it. Connection file: " + session.file);
            return 1;
        } catch (Exception exception) {
            // Any failure undoes a partly built session and clears current before reporting the
            // message through method_9213.
            if (session != null) { session.active = false; session.http.stop(0); session.workers.shutdownNow(); }
            current = null;
            source.method_9213(class_2561.method_43470("Could not start MCP: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Does nothing unless the current session belongs to the given server. The session is marked
     * inactive and current is cleared before the HTTP server stops with no delay and the workers
     * are interrupted, so running requests fail their next check. The connection file is deleted
     * only if it is a regular, non-symlink file holding this session's token, so a file rewritten
     * for another token is kept. Any failure is only logged.
     */
    public static void stop(MinecraftServer server) {
        Session session = current;
        if (session == null || session.game != server) return;
        session.active = false;
        current = null;
        session.http.stop(0);
        session.workers.shutdownNow();
        try {
            if (Files.isRegularFile(session.file) && !Files.isSymbolicLink(session.file)) {
                JsonObject connection = JsonParser.parseString(Files.readString(session.file)).getAsJsonObject();
                if (session.token.equals(string(connection, "token", ""))) Files.deleteIfExists(session.file);
            }
        } catch (Exception exception) {
            DrasaFen.LOGGER.warn("Could not remove expired MCP connection file: {}", exception.toString());
        }
    }

    /**
     * Checks run in this order: the path must be exactly /agent (404); there must be no Origin
     * header and Host must match (403); the session must be active and current with a matching
     * bearer token (401); the method must be POST (405); the content type must be JSON (415); the
     * body must fit the size limit (413); and it must parse as a JSON object (400). The
     * try-with-resources block closes the exchange on every path.
     */
    private static void handle(Session session, HttpExchange exchange) {
        try (HttpExchange ignored = exchange) {
            String authority = "127.0.0.1:" + session.http.getAddress().getPort();
            if (!exchange.getRequestURI().getPath().equals("/agent")) { respond(exchange, 404, error("Unknown endpoint")); return; }
            // Host must be the literal address and port, so a request with "localhost:53124" as
            // Host is refused even though it reaches the same socket.
            if (exchange.getRequestHeaders().containsKey("Origin") || !authority.equals(exchange.getRequestHeaders().getFirst("Host"))) {
                respond(exchange, 403, error("Local non-browser clients only")); return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // current != session also rejects exchanges for a session that has been replaced;
            // MessageDigest.isEqual compares the full byte arrays rather than stopping at the
            // first difference.
            if (!session.active || current != session || authorization == null || !MessageDigest.isEqual(session.authorization,
                    authorization.getBytes(StandardCharsets.UTF_8))) {
                respond(exchange, 401, error("Agent connection disabled or unauthorized")); return;
            }
            if (!exchange.getRequestMethod().equals("POST")) { respond(exchange, 405, error("POST required")); return; }
            if (!Optional.ofNullable(exchange.getRequestHeaders().getFirst("Content-Type")).orElse("")
                    .startsWith("application/json")) { respond(exchange, 415, error("JSON required")); return; }
            // Reading at most one byte past the limit separates a body of exactly MAX_BYTES from a
            // larger one without consuming an unbounded stream.
            byte[] bytes = exchange.getRequestBody().readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) { respond(exchange, 413, error("Request too large")); return; }
            JsonObject request;
            try {
                // getAsJsonObject throws for arrays and primitives, so valid JSON that is not an
                // object also gets 400.
                request = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException exception) { respond(exchange, 400, error("Invalid JSON object")); return; }
            AtomicBoolean cancelled = new AtomicBoolean();
            // One deadline, 30 seconds from now, shared by check and onGame for the whole request.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Operation failures still answer HTTP 200 with ok false. Setting cancelled makes any
            // game-thread task still queued for this request fail its check. The reply carries the
            // innermost cause's message, or that cause's simple class name if the message is null.
            try { respond(exchange, 200, dispatch(session, request, cancelled, deadline)); }
            catch (Exception exception) {
                cancelled.set(true);
                Throwable root = exception;
                while (root.getCause() != null) root = root.getCause();
                respond(exchange, 200, error(root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage()));
            }
        } catch (Exception exception) {
            // Failures while writing a response, such as a closed client connection, are only
            // logged at debug level.
            DrasaFen.LOGGER.debug("Agent connection ended: {}", exception.toString());
        }
    }

    private static JsonObject error(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("ok", false);
        response.addProperty("error", message);
        return response;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject response) throws Exception {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Throws when the session has been stopped or replaced, the request has been cancelled, or the
     * deadline has passed. The message warns the client that a mutation may or may not have
     * happened.
     */
    private static void check(Session session, AtomicBoolean cancelled, long deadline) {
        if (!session.active || current != session || cancelled.get() || System.nanoTime() > deadline) {
            throw new IllegalStateException("World access stopped or request timed out; inspect state before retrying a mutation");
        }
    }

    /**
     * Queues the action on the server through execute, and the action calls check first, so a task
     * that only runs after a timeout does nothing. The worker waits at most the time remaining,
     * never less than 1 ns. On timeout it sets cancelled before rethrowing. Exceptions from the
     * action arrive wrapped, and handle unwraps them to the root cause.
     */
    private static <T> T onGame(Session session, AtomicBoolean cancelled, long deadline, Callable<T> action) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        session.game.execute(() -> {
            try { check(session, cancelled, deadline); future.complete(action.call()); }
            catch (Exception exception) { future.completeExceptionally(exception); }
        });
        try {
            return future.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException exception) {
            cancelled.set(true); throw exception;
        }
    }

    /**
     * Checks at entry. A missing operation becomes "" and falls through to the unknown-operation
     * error, and missing arguments become an empty object. The chosen result is wrapped as {"ok":
     * true, "data": ...}.
     */
    private static JsonObject dispatch(Session session, JsonObject request, AtomicBoolean cancelled, long deadline) throws Exception {
        check(session, cancelled, deadline);
        String operation = string(request, "operation", "");
        JsonObject arguments = request.has("arguments") ? request.getAsJsonObject("arguments") : new JsonObject();
        JsonElement data = switch (operation) {
            case "status" -> onGame(session, cancelled, deadline, () -> {
                JsonObject status = new JsonObject();
                status.addProperty("minecraft_version", BridgeVersion.minecraft());
                status.addProperty("server_tick", session.game.method_3780());
                JsonArray players = new JsonArray();
                for (class_3222 player : session.game.method_3760().method_14571()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", player.method_5820());
                    entry.addProperty("uuid", player.method_5845());
                    players.add(entry);
                }
                status.add("players", players);
                status.addProperty("scope", "item_creation_harness");
                return status;
            });
            // harness, lookup_java and compile_java run on the HTTP worker thread, not through
            // onGame.
            case "harness" -> ExternalAuthoring.harness(required(arguments, "request"));
            case "lookup_java" -> {
                ArrayList<String> members = new ArrayList<>();
                if (arguments.has("members")) for (JsonElement member : arguments.getAsJsonArray("members")) members.add(member.getAsString());
                // The limit of 12 filters is checked only after every entry has been read; each
                // entry must be a string.
                if (members.size() > 12) throw new IllegalArgumentException("At most 12 member filters");
                yield new JsonPrimitive(JavaPrograms.describe(required(arguments, "class_name"), members));
            }
            case "compile_java" -> {
                String code = required(arguments, "source");
                // Source limits are applied before compiling. side defaults to "server"; "client"
                // goes to authorVisual and any other value is rejected. The report states only
                // that compilation succeeded, so gameplay_verified is false.
                CreationLimits.checkSource(code);
                String side = string(arguments, "side", "server");
                switch (side) {
                    case "server" -> JavaPrograms.author(code);
                    case "client" -> JavaPrograms.authorVisual(code);
                    default -> throw new IllegalArgumentException("side must be server or client");
                }
                JsonObject report = new JsonObject();
                report.addProperty("compiled", true);
                report.addProperty("gameplay_verified", false);
                report.addProperty("source_sha256", Discovery.hash(code));
                report.addProperty("side", side);
                yield report;
            }
            // Both operations share preparation. The catalog reference is fetched on the game
            // thread, and the candidate is prepared on this worker. Publishing also requires
            // expected_hash to equal this preparation's packageHash, so only a draft matching an
            // earlier preview is published.
            case "preview_creation", "publish_creation" -> {
                Catalog catalog = onGame(session, cancelled, deadline, () -> GameServices.get(session.game).catalog);
                String text = required(arguments, "request");
                String requestId = required(arguments, "request_id");
                ExternalAuthoring.Candidate candidate = ExternalAuthoring.prepare(arguments.getAsJsonObject("authored"), text, requestId, catalog);
                check(session, cancelled, deadline);
                JsonObject report = candidate.report();
                if (operation.equals("publish_creation")) {
                    if (!candidate.packageHash.equals(required(arguments, "expected_hash"))) {
                        throw new IllegalArgumentException("Draft differs from the previewed package; preview the current draft first");
                    }
                    Path world = session.game.method_27050(class_5218.field_24188).resolve("drasafen");
                    // The receipt is named after the candidate's discovery id, as
                    // drasafen/mcp-publications/<id>.json inside the world folder.
                    Path receipt = world.resolve("mcp-publications").resolve(candidate.discovery.id() + ".json");
                    // Locking the catalog serialises these receipt checks and writes with those in
                    // give_creation across both workers. A receipt with the same hash means the
                    // creation was already published, so publishing is skipped and the call
                    // succeeds again. A different hash is an error, and so is an id already in the
                    // catalog without a receipt.
                    synchronized (catalog) {
                        if (Files.exists(receipt)) {
                            JsonObject existing = JsonParser.parseString(Files.readString(receipt)).getAsJsonObject();
                            if (!candidate.packageHash.equals(existing.get("package_hash").getAsString())) {
                                throw new IllegalStateException("request_id already belongs to a different creation; choose a new request_id");
                            }
                        } else {
                            if (catalog.get(candidate.discovery.id()) != null) throw new IllegalStateException("Creation ID already exists without a matching MCP publication");
                            check(session, cancelled, deadline);
                            // The creation is published before the receipt is written. If the
                            // receipt write fails, a retry finds the id in the catalog without a
                            // receipt and is refused.
                            candidate.publish(catalog, world);
                            JsonObject marker = new JsonObject();
                            marker.addProperty("package_hash", candidate.packageHash);
                            Catalog.atomicWrite(receipt, marker.toString());
                        }
                    }
                    // The preview image is dropped from the publish reply; delivered is false
                    // because publishing gives no item.
                    report.remove("preview_png");
                    report.addProperty("published", true);
                    report.addProperty("delivered", false);
                }
                yield report;
            }
            case "give_creation" -> {
                Catalog catalog = onGame(session, cancelled, deadline, () -> GameServices.get(session.game).catalog);
                String id = required(arguments, "id");
                String deliveryId = required(arguments, "delivery_id");
                // Requires 8 to 100 characters drawn from letters, digits, _ and -, so "give-0001"
                // passes while "abc" fails.
                if (!deliveryId.matches("[A-Za-z0-9_-]{8,100}")) {
                    throw new IllegalArgumentException("delivery_id must contain 8..100 letters, digits, _ or -");
                }
                Discovery wanted = catalog.get(id);
                if (wanted == null) throw new IllegalArgumentException("Creation not found");
                // The player is resolved on the game thread, and only the UUID is kept so that
                // delivery can look the player up again.
                UUID target = onGame(session, cancelled, deadline, () -> player(session.game, arguments).method_5667());
                Path world = session.game.method_27050(class_5218.field_24188).resolve("drasafen");
                // The receipt is named by the hash of delivery_id, so the caller's string never
                // forms the file name directly.
                Path receipt = world.resolve("mcp-deliveries").resolve(Discovery.hash(deliveryId) + ".json");
                // Reusing a delivery_id for the same creation and player returns the stored
                // receipt, which may still say pending, with duplicate_prevented set; any other
                // reuse is rejected. Otherwise a pending receipt is written before giving the
                // item, so a later retry sees the id as already used.
                synchronized (catalog) {
                    if (Files.exists(receipt)) {
                        JsonObject existing = JsonParser.parseString(Files.readString(receipt)).getAsJsonObject();
                        if (id.equals(existing.get("creation_id").getAsString())
                                && target.toString().equals(existing.get("player_uuid").getAsString())) {
                            existing.addProperty("duplicate_prevented", true);
                            yield existing;
                        }
                        throw new IllegalArgumentException("delivery_id already used for another target");
                    }
                    check(session, cancelled, deadline);
                    JsonObject intent = new JsonObject();
                    intent.addProperty("creation_id", id);
                    intent.addProperty("player_uuid", target.toString());
                    intent.addProperty("delivery_status", "pending");
                    Catalog.atomicWrite(receipt, intent.toString());
                }
                // Runs on the game thread and finds the player again by UUID; if they have gone
                // offline it throws and the receipt stays pending. If item.method_7960() is false
                // after method_7394, a class_1542 holding the item is created 0.5 above the
                // player's position and passed to method_8649.
                Boolean delivered = onGame(session, cancelled, deadline, () -> {
                    class_3222 live = session.game.method_3760().method_14602(target);
                    if (live == null) throw new IllegalStateException("Player left; delivery status is uncertain. Inspect before using a new delivery_id");
                    class_1799 item = Stacks.create(wanted);
                    live.method_31548().method_7394(item);
                    if (!item.method_7960()) BridgeVersion.level(live).method_8649(new class_1542(BridgeVersion.level(live),
                            live.method_23317(), live.method_23318() + 0.5, live.method_23321(), item));
                    live.method_31548().method_5431();
                    live.field_7512.method_7623();
                    ResearchState.get(session.game).discovered(live, wanted, true);
                    NativeApi.message(live, class_2561.method_43470(wanted.readableName() + " created through the MCP harness."), false);
                    return true;
                });
                JsonObject result = new JsonObject();
                result.addProperty("creation_id", id);
                result.addProperty("player_uuid", target.toString());
                // delivered can only be true here. Any failure throws first and leaves the receipt
                // pending.
                result.addProperty("delivery_status", delivered ? "delivered" : "pending");
                // Overwrites the pending receipt with the final state; the same object is the
                // reply.
                Catalog.atomicWrite(receipt, result.toString());
                yield result;
            }
            case "list_creations" -> {
                Catalog catalog = onGame(session, cancelled, deadline, () -> GameServices.get(session.game).catalog);
                JsonArray results = new JsonArray();
                // search defaults to "". offset must be between 0 and 100000 and defaults to 0;
                // limit must be between 1 and 50 and defaults to 20. A value such as 2.5 is
                // rejected by integer.
                for (Discovery result : catalog.page(string(arguments, "search", ""), "", null,
                        integer(arguments, "offset", 0, 0, 100_000), integer(arguments, "limit", 20, 1, 50))) {
                    JsonObject summary = new JsonObject();
                    summary.addProperty("id", result.id()); summary.addProperty("name", result.readableName());
                    summary.addProperty("family", result.family()); results.add(summary);
                }
                yield results;
            }
            case "get_creation" -> {
                Catalog catalog = onGame(session, cancelled, deadline, () -> GameServices.get(session.game).catalog);
                Discovery result = catalog.get(required(arguments, "id"));
                if (result == null) throw new IllegalArgumentException("Creation not found");
                // The whole Discovery is serialised with the shared Gson instance taken from
                // Discovery.JSON.
                yield JSON.toJsonTree(result);
            }
            default -> throw new IllegalArgumentException("Unknown creation-harness operation: " + operation);
        };
        JsonObject result = new JsonObject();
        result.addProperty("ok", true); result.add("data", data); return result;
    }

    /**
     * With no player given, exactly one player must be online; with two online the error reads "2
     * players online". Otherwise a name matches case-insensitively, or the method_5845 string must
     * match exactly.
     */
    private static class_3222 player(MinecraftServer server, JsonObject arguments) {
        String wanted = string(arguments, "player", "");
        if (wanted.isEmpty()) {
            List<class_3222> players = server.method_3760().method_14571();
            if (players.size() == 1) return players.getFirst();
            throw new IllegalArgumentException("Specify a player name or UUID; " + players.size() + " players online");
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_5820().equalsIgnoreCase(wanted) || player.method_5845().equals(wanted)) return player;
        }
        throw new IllegalArgumentException("Player is not online: " + wanted);
    }

    /**
     * A blank value, such as "   ", counts as missing.
     */
    private static String required(JsonObject arguments, String name) {
        String value = string(arguments, name, "");
        if (value.isBlank()) throw new IllegalArgumentException("Missing " + name);
        return value;
    }
    /**
     * An absent key or a JSON null gives the fallback; a non-primitive value makes getAsString
     * throw, which reaches the client as an error.
     */
    private static String string(JsonObject arguments, String name, String fallback) {
        return arguments.has(name) && !arguments.get(name).isJsonNull() ? arguments.get(name).getAsString() : fallback;
    }
    /**
     * The value must be finite, whole and within range: 3.0 gives 3, while 3.5, NaN, or 51 for a
     * maximum of 50 all throw.
     */
    private static int integer(JsonObject arguments, String name, int fallback, int minimum, int maximum) {
        double value = arguments.has(name) ? arguments.get(name).getAsDouble() : fallback;
        if (!Double.isFinite(value) || value != (int) value || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be an integer in " + minimum + ".." + maximum);
        }
        return (int) value;
    }
}

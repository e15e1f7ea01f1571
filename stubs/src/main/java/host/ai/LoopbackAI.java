// The AI stand-in: a stand-in for the language-model providers, not a real model. A small HTTP server on
// 127.0.0.1 that speaks the one OpenAI-compatible protocol the project uses (GET /v1/models, POST
// /v1/chat/completions). Each answer is built from the request: for a json_schema response format it walks the
// schema and fills every property from the request's words (an enum with the value they name, a string with a
// pattern with an id made of them); otherwise it answers in words of the last message.
// It lists two models and accepts any non-empty key. The launcher and the tests point the project at it through
// the system property drasafen.ai.endpoint.
package host.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike the OpenAI service, it never reads stream, temperature, max_tokens or tools and always
 * answers with one whole chat.completion JSON object, so a request that sets stream still gets a
 * plain JSON body rather than server-sent events.
 */
public final class LoopbackAI implements AutoCloseable {
	/** The system property the project reads for its provider address. */
	public static final String ENDPOINT_PROPERTY = "drasafen.ai.endpoint";
	public static final List<String> MODELS = List.of("loopback-chat", "loopback-chat-mini");

	private static LoopbackAI shared;

	private final HttpServer server;
	private final ExecutorService workers;
	private final AtomicLong served = new AtomicLong();

	private LoopbackAI() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
		workers = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "loopback-ai");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(workers);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	/** Starts a stand-in on a free loopback port. */
	public static LoopbackAI start() throws IOException {
		return new LoopbackAI();
	}

	/** The base address, to be used as the provider endpoint: http://127.0.0.1:PORT/v1 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
	}

	/** How many completions it answered. */
	public long served() {
		return served.get();
	}

	@Override
	public void close() {
		server.stop(0);
		workers.shutdownNow();
	}

	/**
	 * Starts the shared stand-in once per process and points drasafen.ai.endpoint at it. When the config folder
	 * holds no provider settings yet, it writes ones that are set up for the stand-in (any key works), as a player
	 * would after the setup screen. Returns the address.
	 */
	public static synchronized String install(Path configDir) throws IOException {
		if (shared == null) shared = start();
		System.setProperty(ENDPOINT_PROPERTY, shared.url());
		Path settings = configDir.resolve("drasafen-openai.json");
		if (!Files.exists(settings)) {
			Files.createDirectories(configDir);
			JsonObject keys = new JsonObject();
			keys.addProperty("openai", "loopback");
			JsonObject json = new JsonObject();
			json.addProperty("setupComplete", true);
			json.addProperty("enabled", true);
			json.addProperty("astraModel", MODELS.getFirst());
			json.addProperty("provider", "openai");
			json.add("keys", keys);
			Files.writeString(settings, json.toString());
			try {
				Files.setPosixFilePermissions(settings, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException ignored) {
				// Not a POSIX file system.
			}
		}
		return shared.url();
	}

	/** Runs a stand-in until the process is stopped, printing its address. */
	public static void main(String[] args) throws Exception {
		LoopbackAI ai = start();
		System.out.println(ai.url());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
				reply(exchange, 401, error("Missing API key"));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/v1/models") && exchange.getRequestMethod().equals("GET")) {
				JsonArray data = new JsonArray();
				for (String id : MODELS) {
					JsonObject model = new JsonObject();
					model.addProperty("id", id);
					model.addProperty("object", "model");
					model.addProperty("owned_by", "loopback");
					data.add(model);
				}
				JsonObject list = new JsonObject();
				list.addProperty("object", "list");
				list.add("data", data);
				reply(exchange, 200, list);
			} else if (path.equals("/v1/chat/completions") && exchange.getRequestMethod().equals("POST")) {
				JsonObject request;
				try {
					request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
							StandardCharsets.UTF_8)).getAsJsonObject();
				} catch (RuntimeException e) {
					reply(exchange, 400, error("The body is not a JSON object"));
					return;
				}
				String model = request.has("model") ? request.get("model").getAsString() : "";
				if (!MODELS.contains(model)) {
					reply(exchange, 404, error("The model " + model + " does not exist"));
					return;
				}
				if (!(request.get("messages") instanceof JsonArray messages) || messages.isEmpty()) {
					reply(exchange, 400, error("messages is required"));
					return;
				}
				reply(exchange, 200, completion(model, messages, request.get("response_format")));
			} else {
				reply(exchange, 404, error("Unknown route " + path));
			}
		}
	}

	private JsonObject completion(String model, JsonArray messages, JsonElement format) {
		StringBuilder all = new StringBuilder();
		String last = "";
		for (JsonElement m : messages) {
			String text = text(m.getAsJsonObject().get("content"));
			all.append(text).append('\n');
			if ("user".equals(m.getAsJsonObject().get("role").getAsString())) last = text;
		}
		Answer answer = new Answer(words(last), all.toString());
		String content;
		// Only a response_format holding json_schema gets JSON back; a json_object format, which
		// the service answers with JSON, gets the plain phrase here, and strict is never read.
		if (format instanceof JsonObject f && f.has("json_schema"))
			content = answer.fill("", f.getAsJsonObject("json_schema").getAsJsonObject("schema")).toString();
		else
			content = answer.phrase(60);
		JsonObject message = new JsonObject();
		message.addProperty("role", "assistant");
		message.addProperty("content", content);
		JsonObject choice = new JsonObject();
		choice.addProperty("index", 0);
		choice.add("message", message);
		choice.addProperty("finish_reason", "stop");
		JsonArray choices = new JsonArray();
		choices.add(choice);
		JsonObject out = new JsonObject();
		// The service's response also carries a usage object with token counts; this one has none,
		// so code that reads usage finds it absent.
		out.addProperty("id", "chatcmpl-loopback-" + served.incrementAndGet());
		out.addProperty("object", "chat.completion");
		out.addProperty("created", System.currentTimeMillis() / 1000);
		out.addProperty("model", model);
		out.add("choices", choices);
		return out;
	}

	private static String text(JsonElement content) {
		if (content == null || content.isJsonNull()) return "";
		if (content.isJsonPrimitive()) return content.getAsString();
		StringBuilder out = new StringBuilder();
		// Image and other non-text parts of a message are skipped, where the service would read
		// them; only parts with a text field count.
		if (content.isJsonArray())
			for (JsonElement part : content.getAsJsonArray())
				if (part.isJsonObject() && part.getAsJsonObject().has("text"))
					out.append(part.getAsJsonObject().get("text").getAsString()).append(' ');
		return out.toString();
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
			if (w.length() >= 3 && !w.chars().allMatch(Character::isDigit)) words.add(w);
		if (words.isEmpty()) words.add("loopback");
		return words;
	}

	/** One answer: values come from the request's words, in turn, and from the whole request's text. */
	private static final class Answer {
		private final List<String> words;
		private final String request;
		private int next;

		Answer(List<String> words, String request) {
			this.words = words;
			this.request = request;
		}

		String phrase(int max) {
			StringBuilder out = new StringBuilder();
			int count = 0;
			do {
				String word = words.get(next++ % words.size());
				if (out.length() + word.length() + 1 > max && out.length() > 0) break;
				if (!out.isEmpty()) out.append(' ');
				out.append(word);
			} while (++count < 4);
			return out.length() > max ? out.substring(0, max) : out.toString();
		}

		JsonElement fill(String name, JsonObject schema) {
			if (schema.has("const")) return schema.get("const");
			if (schema.get("enum") instanceof JsonArray values && !values.isEmpty()) {
				// The value the request's words name ("a helper robot" gives family robot), else the first.
				for (JsonElement value : values)
					if (value.isJsonPrimitive() && words.contains(value.getAsString())) return value;
				return values.get(0);
			}
			List<JsonObject> options = new ArrayList<>();
			if (schema.get("anyOf") instanceof JsonArray any)
				for (JsonElement option : any) options.add(option.getAsJsonObject());
			if (!options.isEmpty()) return fill(name, choose(options, words.contains(name)));
			String type;
			JsonElement declared = schema.get("type");
			if (declared instanceof JsonArray types) {
				List<String> names = new ArrayList<>();
				for (JsonElement t : types) names.add(t.getAsString());
				type = names.contains("string") ? "string" : names.contains("null") ? "null" : names.getFirst();
			} else {
				type = declared == null ? "object" : declared.getAsString();
			}
			return switch (type) {
				case "null" -> JsonNull.INSTANCE;
				case "string" -> new JsonPrimitive(string(name, schema));
				case "boolean" -> new JsonPrimitive(request.contains(name + "=true") || request.contains(name + ": true"));
				case "integer", "number" -> number(name, schema, type.equals("integer"));
				case "array" -> {
					JsonArray out = new JsonArray();
					int count = schema.has("minItems") ? schema.get("minItems").getAsInt() : 0;
					JsonObject items = schema.has("items") ? schema.getAsJsonObject("items") : new JsonObject();
					for (int i = 0; i < count; i++) out.add(fill(name, items));
					yield out;
				}
				default -> {
					JsonObject out = new JsonObject();
					if (schema.get("properties") instanceof JsonObject properties)
						for (String property : properties.keySet())
							out.add(property, fill(property, properties.getAsJsonObject(property)));
					yield out;
				}
			};
		}

		/**
		 * For a property the request's words name ("block"), the first option that is not null; otherwise a string
		 * option when there is one, else null when allowed, else the first option.
		 */
		private static JsonObject choose(List<JsonObject> options, boolean named) {
			if (named)
				for (JsonObject option : options)
					if (!(option.get("type") instanceof JsonPrimitive type && type.getAsString().equals("null"))) return option;
			for (String wanted : new String[] {"string", "null"})
				for (JsonObject option : options)
					if (option.has("type") && option.get("type").isJsonPrimitive()
							&& option.get("type").getAsString().equals(wanted)) return option;
			return options.getFirst();
		}

		private String string(String name, JsonObject schema) {
			int min = schema.has("minLength") ? schema.get("minLength").getAsInt() : 0;
			int max = schema.has("maxLength") ? schema.get("maxLength").getAsInt() : 200;
			String lower = name.toLowerCase(Locale.ROOT);
			if (lower.endsWith("source")) return program(lower.startsWith("client") ? "Visual"
					: request.contains("class Rule implements") ? "Rule" : "Behavior");
			String item = namespaced();
			// A pattern asks for an item id: the request's words in the minecraft namespace (one naming no item is none).
			String text = schema.has("pattern") ? "minecraft:" + phrase(Math.max(1, max - 10)).replace(' ', '_')
					: (lower.equals("item") || lower.endsWith("block")) && item != null ? item : phrase(Math.max(1, max));
			StringBuilder padded = new StringBuilder(text);
			while (padded.length() < min) padded.append(words.get(next++ % words.size()));
			return padded.length() > max ? padded.substring(0, max) : padded.toString();
		}

		/** The first namespaced id ("minecraft:stone") the request mentions, or null. */
		private String namespaced() {
			var matcher = java.util.regex.Pattern.compile("minecraft:[a-z0-9_/.]+").matcher(request);
			return matcher.find() ? matcher.group() : null;
		}

		private JsonPrimitive number(String name, JsonObject schema, boolean integer) {
			int h = Math.floorMod((name + String.join(" ", words)).hashCode(), 1_000_003);
			Double min = schema.has("minimum") ? schema.get("minimum").getAsDouble() : null;
			Double max = schema.has("maximum") ? schema.get("maximum").getAsDouble() : null;
			double low = min != null ? min : max != null ? max - 10 : 0;
			double high = max != null ? max : low + 10;
			if (integer) {
				long lo = (long) Math.ceil(low), span = (long) Math.floor(high) - lo + 1;
				return new JsonPrimitive(lo + Math.floorMod(h, Math.max(1, span)));
			}
			return new JsonPrimitive(Math.round((low + (high - low) * (h % 1000) / 999.0) * 100) / 100.0);
		}

		/** A small class of the kind the request's program contract names, carrying the request's words. */
		private String program(String kind) {
			String note = phrase(40).replaceAll("[^a-z0-9 ]", "");
			return switch (kind) {
				case "Rule" -> "import dev.drasafen.runtime.WorldBehavior;\nimport dev.drasafen.runtime.WorldContext;\n\n"
						+ "public class Rule implements WorldBehavior {\n"
						+ "    private final String note = \"" + note + "\";\n\n"
						+ "    public boolean onEvent(WorldContext c) throws Exception {\n"
						+ "        if (\"on_action\".equals(c.event)) c.action = note;\n"
						// A rule keeps state: per event it handled, the words of the source that handled it.
						+ "        c.state.method_10582(c.event, note);\n"
						+ "        return false;\n    }\n}\n";
				case "Visual" -> "import dev.drasafen.runtime.VisualBehavior;\nimport dev.drasafen.runtime.VisualContext;\n\n"
						+ "public class Visual implements VisualBehavior {\n"
						+ "    private final String note = \"" + note + "\";\n"
						+ "    private int seen;\n\n"
						+ "    public void onEvent(VisualContext c) throws Exception {\n"
						+ "        if (note.equals(c.channel)) seen++;\n    }\n}\n";
				default -> "import dev.drasafen.runtime.BehaviorContext;\nimport dev.drasafen.runtime.DiscoveryBehavior;\n\n"
						+ "public class Behavior implements DiscoveryBehavior {\n"
						+ "    private final String note = \"" + note + "\";\n\n"
						+ "    public boolean onEvent(BehaviorContext c) throws Exception {\n"
						+ "        if (\"on_action\".equals(c.event)) c.action = note;\n"
						// As the contract reads on_consume: true lets the use go ahead.
						+ "        return \"on_consume\".equals(c.event);\n    }\n}\n";
			};
		}
	}

	/**
	 * The service's error object also carries type, param and code; this one holds only the
	 * message.
	 */
	private static JsonObject error(String message) {
		JsonObject detail = new JsonObject();
		detail.addProperty("message", message);
		JsonObject out = new JsonObject();
		out.add("error", detail);
		return out;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

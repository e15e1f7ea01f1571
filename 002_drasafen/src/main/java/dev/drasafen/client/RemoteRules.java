package dev.drasafen.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.WorldRules;
import dev.drasafen.patch.GamePatches;
import dev.drasafen.patch.PatchDispatcher;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.WorldBehavior;
import dev.drasafen.runtime.WorldContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** The client's share of the world mods: their source and hooks,
 *  received from the server, compiled here and hooked into this
 *  client's game classes once the server is trusted. */
public final class RemoteRules {
	private static final class Remote {
		final String id;
		final String source;
		final List<GamePatches.Hook> hooks;
		final WorldRules.Rule rule;
		WorldBehavior behavior;
		PatchDispatcher.Subscriber subscriber;
		boolean started;
		boolean stopped;

		Remote(String id, String title, String source,
				List<GamePatches.Hook> hooks) {
			this.id = id;
			this.source = source;
			this.hooks = hooks;
			this.rule = WorldRules.remote(id, title);
		}
	}

	private static final Map<String, Remote> RULES = new LinkedHashMap<>();

	/** One daemon thread that installs the remote patches off the main
	 *  thread. */
	private static final ExecutorService PATCHER =
			Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable,
						"DrasaFen-client-patch");
				thread.setDaemon(true);
				return thread;
			});

	private RemoteRules() {
	}

	// --- Packets ----------------------------------------------------

	public static void receive(String json) {
		JsonObject data = JsonParser.parseString(json).getAsJsonObject();
		String id = data.get("id").getAsString();
		remove(id);
		ArrayList<GamePatches.Hook> hooks = new ArrayList<>();
		for (JsonElement element : data.getAsJsonArray("hooks")) {
			JsonObject hook = element.getAsJsonObject();
			List<String> parameters = null;
			if (hook.has("parameters")
					&& hook.get("parameters").isJsonArray()) {
				parameters = new ArrayList<>();
				for (JsonElement parameter
						: hook.getAsJsonArray("parameters")) {
					parameters.add(parameter.getAsString());
				}
			}
			hooks.add(new GamePatches.Hook(
					hook.get("className").getAsString(),
					hook.get("method").getAsString(), parameters,
					hook.has("at") ? hook.get("at").getAsString()
							: "head"));
		}
		if (hooks.isEmpty() || !data.has("source")) {
			return;
		}
		Remote remote = new Remote(id, data.get("title").getAsString(),
				data.get("source").getAsString(),
				List.copyOf(hooks));
		RULES.put(id, remote);
		start(remote);
	}

	/** A connection trusted afterwards: run whatever arrived before it
	 *  was trusted. */
	public static void retry() {
		for (Remote remote : List.copyOf(RULES.values())) {
			start(remote);
		}
	}

	private static void start(Remote remote) {
		if (remote.started || remote.stopped
				|| !ServerTrust.allowed()) {
			return;
		}
		remote.started = true;
		class_310 client = class_310.method_1551();
		// The network sends the world mod's source: compile it here.
		JavaPrograms.loadWorld(remote.source)
				.whenComplete((type, error) -> client.execute(() -> {
					if (RULES.get(remote.id) != remote) {
						return; // Removed while compiling.
					}
					if (error != null) {
						stop(remote, "compile", error);
						return;
					}
					RuntimeBudget.begin();
					try {
						remote.behavior = type.getDeclaredConstructor()
								.newInstance();
					} catch (Throwable failure) {
						stop(remote, "init", failure);
						return;
					} finally {
						RuntimeBudget.end();
					}
					// Install the patch bytecode off the main thread; the
					// event stream opens only once it is in.
					PATCHER.execute(() -> {
						try {
							ArrayList<GamePatches.Resolved> resolved =
									new ArrayList<>();
							for (GamePatches.Hook hook : remote.hooks) {
								GamePatches.Resolved target =
										GamePatches.resolve(hook);
								GamePatches.install(target);
								resolved.add(target);
							}
							client.execute(() -> {
								if (RULES.get(remote.id) != remote
										|| remote.behavior == null
										|| remote.subscriber != null) {
									return;
								}
								PatchDispatcher.Subscriber subscriber =
										new PatchDispatcher.Subscriber() {
									@Override
									public void call(
											PatchDispatcher.Call
													call) throws Throwable {
										RemoteRules.call(remote, resolved,
												call);
									}

									@Override
									public void failed(Throwable reason) {
										client.execute(() -> stop(remote,
												"on_patch", reason));
									}
								};
								remote.subscriber = subscriber;
								for (GamePatches.Resolved target : resolved) {
									GamePatches.subscribe(target,
											subscriber);
								}
								DrasaFen.LOGGER.info(
										"World mod {} hooked on this client: {}",
										WorldRules.title(remote.rule),
										resolved.stream()
												.map(GamePatches.Resolved
														::signature)
												.toList());
							});
						} catch (Throwable patchFailure) {
							client.execute(() -> stop(remote,
									"patch install", patchFailure));
						}
					});
				}));
	}

	private static void call(Remote remote,
			List<GamePatches.Resolved> resolved, PatchDispatcher.Call call)
			throws Throwable {
		WorldBehavior behavior = remote.behavior;
		if (behavior == null || remote.stopped) {
			return;
		}
		String hook = "";
		for (GamePatches.Resolved target : resolved) {
			if (target.key().equals(call.key)) {
				hook = target.hook().className() + "."
						+ target.hook().method();
				break;
			}
		}
		class_638 world = class_310.method_1551().field_1687;
		WorldContext context = new WorldContext(remote.rule,
				world == null ? 0L : world.method_8510());
		context.hook = hook;
		context.at = call.at;
		context.self = call.self;
		context.args = call.args;
		context.returnValue = call.result;
		RuntimeBudget.begin(3_000_000L, 30_000L);
		try {
			behavior.onEvent(context);
		} finally {
			RuntimeBudget.end();
		}
		if (call.at.equals("head") && context.cancelled) {
			call.cancelled = true;
			call.cancelValue = context.returnValue;
		}
		if (call.at.equals("return")) {
			call.result = context.returnValue;
		}
	}

	/** Stop one remote part for good and tell the player why. */
	private static void stop(Remote remote, String event, Throwable error) {
		if (remote.stopped) {
			return;
		}
		remote.stopped = true;
		remote.behavior = null;
		if (remote.subscriber != null) {
			GamePatches.unsubscribe(remote.subscriber);
			remote.subscriber = null;
		}
		Throwable cause = error;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		String message = cause.getClass().getSimpleName() + ": "
				+ cause.getMessage();
		if (message.length() > 200) {
			message = message.substring(0, 200);
		}
		DrasaFen.LOGGER.warn(
				"Client part of world mod {} stopped at {}: {}",
				WorldRules.title(remote.rule), event, message, error);
		class_746 player =
				class_310.method_1551().field_1724;
		if (player != null) {
			NativeApi.message(player, class_2561.method_43470("World mod \""
					+ WorldRules.title(remote.rule)
					+ "\" stopped its client part on your game ("
					+ message + ")."), false);
		}
	}

	public static void state(String id, class_2487 nbt) {
		Remote remote = RULES.get(id);
		if (remote == null) {
			return;
		}
		for (String key : Set.copyOf(remote.rule.state.method_10541())) {
			remote.rule.state.method_10551(key);
		}
		remote.rule.state.method_10543(nbt);
	}

	public static void remove(String id) {
		Remote remote = RULES.remove(id);
		if (remote == null) {
			return;
		}
		remote.stopped = true;
		remote.behavior = null;
		if (remote.subscriber != null) {
			GamePatches.unsubscribe(remote.subscriber);
			remote.subscriber = null;
		}
	}

	public static void clear() {
		for (String id : List.copyOf(RULES.keySet())) {
			remove(id);
		}
	}
}

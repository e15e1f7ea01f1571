/*
 * Runs client-side visual modules for discoveries whose program has API version 2 and a client
 * part, with one Session per keyed host: a hand slot, worn piece, rule, ridden robot, rendered
 * model or server-sent effect. receive turns server messages into the definition, rule and state
 * caches and starts effect sessions; tick refreshes held, worn, rule and ridden sessions, sends
 * the input bitmask, expires stale sessions and fires on_input and on_tick. The world, hud and
 * camera hooks and the beginModel, apply, endModel sequence all run modules through invoke, which
 * loads the client class when the server is trusted, runs it under a RuntimeBudget and pauses it
 * after failures. beginModel sets the static frame fields and the active session that apply,
 * drewOwnModel, the native-part recorders and endModel read, so calls for one model must sit
 * between its beginModel and endModel. ModuleScreen copies screen input into a session's data tag
 * before invoking it.
 */
package dev.drasafen.client;

import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.LiveItemHosts;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import dev.drasafen.runtime.GeometryEvidence;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.VisualBehavior;
import dev.drasafen.runtime.VisualContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.lwjgl.glfw.GLFW;

public final class LiveVisuals {
	/**
	 * Keyed by host prefix ("hand:", "equipment:", "rule:", "model:", "effect:") plus ids; touch
	 * refuses new keys once 128 exist, and insertion order decides which sessions the timed render
	 * loops reach first.
	 */
	private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Keyed as "id:visualHash"; the visual_definition branch trims it to 256 by dropping the
	 * earliest inserted key, while rule_definition adds without trimming.
	 */
	private static final Map<String, Discovery> DEFINITIONS = new LinkedHashMap<>();
	private static final Map<String, Discovery> RULES = new LinkedHashMap<>();
	/**
	 * Per rule id; filled by rule_state messages, or created empty by tick on first use so a rule
	 * session always gets a tag.
	 */
	private static final Map<String, class_2487> RULE_STATES = new HashMap<>();
	/**
	 * Session of the model currently between beginModel and endModel; null while DreamHud is
	 * active, when touch refuses, or after endModel.
	 */
	private static Session active;
	private static Discovery frameDefinition;
	/**
	 * Values recorded for the render receipt that endModel writes for the current frame.
	 */
	private static String frameTarget = "", frameRole = "", frameVisualRole = "", frameView = "";
	/**
	 * Counted only while frameDefinition is set, so native rendering outside a beginModel/endModel
	 * pair is ignored.
	 */
	private static int nativeParts;
	private static final GeometryEvidence NATIVE_GEOMETRY = new GeometryEvidence();
	/**
	 * buttons is a bitmask of at most 127, so lastButtons = -1 can never match it and forces the
	 * next tick to send input.
	 */
	private static int buttons, lastButtons = -1, ticks;
	/**
	 * Pre-incremented per effect, so the first effect session is keyed "effect:1" and no two
	 * effects share a key.
	 */
	private static long serial;

	private static final class Session {
		Discovery definition;
		/**
		 * hash names the source whose behavior is loaded; failed names a source hash that paused,
		 * and invoke skips that hash until the source changes.
		 */
		String hash = "", failed = "", target = "", channel = "", instance = "";
		String modelRole = "world";
		String visualRole = "world";
		String modelView = "world";
		/**
		 * Set by invoke to pending, failed, untrusted, success or noop and copied into the
		 * endModel receipt.
		 */
		String modelOutcome = "pending";
		VisualBehavior behavior;
		LiveCanvas canvas;
		class_2487 local = new class_2487(), state = new class_2487(), data = new class_2487();
		/**
		 * Per-event count of budget overruns since that event last ran to completion.
		 */
		final Map<String, Integer> overruns = new HashMap<>();
		int modelLight;
		class_1297 entity;
		class_1799 stack = class_1799.field_8037;
		class_243 origin = class_243.field_1353;
		/**
		 * seen keeps non-effect sessions alive in tick's expiry check; expires stays at
		 * Long.MAX_VALUE unless the session is a timed effect.
		 */
		long seen, created, expires = Long.MAX_VALUE;
		boolean effect, focused, modelSucceeded;

		Session(Discovery definition) {
			this.definition = definition;
			created = now();
		}

		/**
		 * Called by every path that drops a session, so its canvas is closed before the session
		 * leaves the map.
		 */
		void close() {
			if (canvas != null) canvas.close();
			behavior = null;
		}
	}
	/**
	 * World time in ticks, or 0 when no world is loaded.
	 */
	private static long now() {
		var world = class_310.method_1551().field_1687;
		return world == null ? 0L : world.method_8510();
	}

	private static boolean supported(Discovery discovery) {
		return discovery != null && discovery.program() != null
			&& discovery.program().apiVersion() == 2 && discovery.program().hasClient();
	}

	/**
	 * Returns the session for key, creating it if under the 128 cap, and overwrites every host
	 * field, so the latest caller decides target, stack, entity and state; the seen stamp is what
	 * keeps the session alive in tick.
	 */
	private static Session touch(String key, Discovery discovery, String target,
			class_1799 stack, class_1297 entity, class_243 origin, class_2487 state, boolean focused) {
		if (!supported(discovery)) return null;
		var session = SESSIONS.get(key);
		if (session == null) {
			if (SESSIONS.size() >= 128) return null;
			session = new Session(discovery);
			SESSIONS.put(key, session);
		}
		session.definition = discovery;
		session.target = target;
		session.stack = stack;
		session.instance = Stacks.instance(stack);
		session.entity = entity;
		session.origin = origin;
		session.state = state;
		session.seen = now();
		session.focused = focused;
		session.modelRole = modelRole(target, stack, entity);
		// A script body supplies its own visual role; other hosts reuse the model role.
		session.visualRole = entity instanceof ScriptBodyEntity body ? body.visualRole() : session.modelRole;
		return session;
	}

	/**
	 * Checks run in order, so a script body is always "projectile" whatever its target. For
	 * example, target "b:5" with no entity gives "block", and a player entity with a non-empty
	 * stack under any other target gives "equipment".
	 */
	private static String modelRole(String target, class_1799 stack, class_1297 entity) {
		if (entity instanceof ScriptBodyEntity) return "projectile";
		if (target.equals("main") || target.equals("off")) return "held";
		if (target.equals("inventory")) return "inventory";
		if (target.startsWith("b:")) return "block";
		if (entity instanceof class_1657 && !stack.method_7960()) return "equipment";
		if (entity != null) return "entity";
		return stack.method_7960() ? "world" : "item";
	}

	/**
	 * Dispatches on channel; any other channel is read as an effect packet. Any exception, such as
	 * malformed JSON, a missing field or a bad number, is logged by class name only and the
	 * message is dropped.
	 */
	public static void receive(String channel, String payload) {
		try {
			// Replaces the program in every session of this discovery id; if the revised program
			// is unsupported, each such session is removed instead, closing its screen first.
			if (channel.equals("visual_revision")) {
				var definition = Discovery.JSON.fromJson(payload, Discovery.class);
				var client = class_310.method_1551();
				var iterator = SESSIONS.values().iterator();
				while (iterator.hasNext()) {
					var session = iterator.next();
					if (!session.definition.id().equals(definition.id())) continue;
					if (supported(definition)) {
						session.definition = session.definition.withProgram(definition.program());
					} else {
						if (client.field_1755 instanceof ModuleScreen screen
								&& screen.session == session) client.method_1507(null);
						session.close();
						// Removal goes through the iterator so the loop over SESSIONS can
						// continue.
						iterator.remove();
					}
				}
				return;
			}
			// Targets are "b:" plus a packed block position or "e:" plus an entity id, and the
			// state is applied only when the host's discovery id matches the message id.
			if (channel.equals("visual_state")) {
				var message = JsonParser.parseString(payload).getAsJsonObject();
				var world = class_310.method_1551().field_1687;
				if (world == null) return;
				var target = message.get("target").getAsString();
				var id = message.get("id").getAsString();
				var state = class_2522.method_10718(message.get("state").getAsString());
				if (target.startsWith("b:")) {
					var block = world.method_8321(class_2338.method_10092(Long.parseLong(target.substring(2))));
					if (block instanceof DiscoveryBlock.Data data && data.discovery != null
							&& data.discovery.id().equals(id)) data.scriptState = state;
				} else if (target.startsWith("e:")) {
					var entity = world.method_8469(Integer.parseInt(target.substring(2)));
					if (entity instanceof RobotEntity robot && robot.discovery() != null
							&& robot.discovery().id().equals(id)) robot.scriptState = state;
					else if (entity instanceof ScriptBodyEntity body && body.discovery() != null
							&& body.discovery().id().equals(id)) {
						// A script body keeps its own tag object: its keys are removed over a copy
						// of the key set and the new state is merged in, so a session holding that
						// tag sees the new contents.
						for (String key : new HashSet<>(body.scriptState.method_10541())) body.scriptState.method_10551(key);
						body.scriptState.method_10543(state);
					}
				}
				return;
			}
			// Registers the rule, caches its definition under the same "id:hash" key as visual
			// definitions, preloads the class when trusted and points an existing rule session at
			// the new definition.
			if (channel.equals("rule_definition")) {
				var message = JsonParser.parseString(payload).getAsJsonObject();
				var discovery = Discovery.JSON.fromJson(message.get("discovery").getAsString(), Discovery.class);
				if (!supported(discovery)) return;
				RULES.put(discovery.id(), discovery);
				var key = discovery.id() + ":" + JavaPrograms.visualHash(discovery.program().clientSource());
				DEFINITIONS.put(key, discovery);
				if (ServerTrust.allowed()) JavaPrograms.loadVisual(discovery.program().clientSource());
				var session = SESSIONS.get("rule:" + discovery.id());
				if (session != null) session.definition = discovery;
				return;
			}
			// The payload is the bare rule id.
			if (channel.equals("rule_remove")) {
				RULES.remove(payload);
				RULE_STATES.remove(payload);
				RemoteRules.remove(payload);
				var session = SESSIONS.remove("rule:" + payload);
				var client = class_310.method_1551();
				if (session != null) {
					if (client.field_1755 instanceof ModuleScreen screen && screen.session == session) client.method_1507(null);
					session.close();
				}
				return;
			}
			if (channel.equals("rule_state")) {
				var message = JsonParser.parseString(payload).getAsJsonObject();
				var state = class_2522.method_10718(message.get("state").getAsString());
				RULE_STATES.put(message.get("id").getAsString(), state);
				RemoteRules.state(message.get("id").getAsString(), state.method_10553());
				return;
			}
			// Caches the definition and, when trusted, starts loading its class so invoke can find
			// it ready later.
			if (channel.equals("visual_definition")) {
				var definition = Discovery.JSON.fromJson(payload, Discovery.class);
				if (!supported(definition)) return;
				var key = definition.id() + ":"
					+ JavaPrograms.visualHash(definition.program().clientSource());
				DEFINITIONS.put(key, definition);
				while (DEFINITIONS.size() > 256)
					DEFINITIONS.remove(DEFINITIONS.keySet().iterator().next());
				if (ServerTrust.allowed())
					JavaPrograms.loadVisual(definition.program().clientSource());
				return;
			}
			// The version field must name a cached "id:hash" key, otherwise the packet is ignored.
			var packet = JsonParser.parseString(payload).getAsJsonObject();
			var version = packet.get("version").getAsString();
			var definition = DEFINITIONS.get(version);
			if (definition == null) return;
			var origin = new class_243(packet.get("x").getAsDouble(),
				packet.get("y").getAsDouble(), packet.get("z").getAsDouble());
			if (packet.get("channel").getAsString().equals("_sound")) {
				var data = class_2522.method_10718(packet.get("data").getAsString());
				// The sound gets the text after the first colon of the version; for "abc:123" that
				// is "123". Volume and pitch default to 1.0 when absent.
				CustomSounds.play(version.substring(version.indexOf(':') + 1),
					data.method_10558("name"), origin,
					data.method_10545("volume") ? data.method_10583("volume") : 1.0F,
					data.method_10545("pitch") ? data.method_10583("pitch") : 1.0F);
				return;
			}
			// Effect sessions have an empty stack and no entity, are never focused and last until
			// expires.
			var session = touch("effect:" + ++serial, definition,
				packet.get("target").getAsString(), class_1799.field_8037, null, origin, new class_2487(), false);
			if (session == null) return;
			session.instance = packet.has("instance") ? packet.get("instance").getAsString() : "";
			session.effect = true;
			session.channel = packet.get("channel").getAsString();
			session.data = class_2522.method_10718(packet.get("data").getAsString());
			// The lifetime is clamped to 1..1200 ticks: a request of 5000 expires 1200 ticks from
			// now, and 0 expires after 1.
			session.expires = now() + Math.clamp(packet.get("ticks").getAsInt(), 1, 1200);
		} catch (Exception failure) {
			DrasaFen.LOGGER.warn("Visual message ignored: {}", failure.getClass().getSimpleName());
		}
	}

	/**
	 * While DreamHud is active, input is cleared and lastButtons reset so that input is sent again
	 * once it ends.
	 */
	public static void tick(boolean primary, boolean secondary) {
		if (DreamHud.active()) {
			buttons = 0;
			lastButtons = -1;
			return;
		}
		var client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null) return;
		ticks++;
		// Input is captured only with no screen open; bits 1, 2, 16, 32 and 64 come from five
		// option key bindings and bits 4 and 8 from the caller's flags.
		boolean capture = client.field_1755 == null;
		buttons = 0;
		if (capture) buttons = (client.field_1690.field_1886.method_1434() ? 1 : 0)
				| (client.field_1690.field_1904.method_1434() ? 2 : 0)
				| (primary ? 4 : 0) | (secondary ? 8 : 0)
				| (client.field_1690.field_1903.method_1434() ? 16 : 0)
				| (client.field_1690.field_1832.method_1434() ? 32 : 0)
				| (client.field_1690.field_1867.method_1434() ? 64 : 0);
		// Focus is cleared and then set again by the touches below, and by beginModel for held or
		// ridden models, so sessions not touched this tick lose focus.
		for (var session : SESSIONS.values()) session.focused = false;
		touchHand("main", client.field_1724.method_6047());
		touchHand("off", client.field_1724.method_6079());
		for (var slot : LiveItemHosts.ARMOR) {
			var stack = client.field_1724.method_6118(slot);
			var discovery = Stacks.definition(stack);
			if (!supported(discovery)) continue;
			var target = LiveItemHosts.armorTarget(slot);
			touch("equipment:" + target + ":" + discovery.id() + ":" + Stacks.instance(stack),
				discovery, target, stack, client.field_1724, client.field_1724.method_19538(),
				ScriptRuntime.state(stack), true);
		}
		for (var rule : RULES.values()) touch("rule:" + rule.id(), rule, "r:" + rule.id(),
			class_1799.field_8037, client.field_1724, client.field_1724.method_19538(),
			RULE_STATES.computeIfAbsent(rule.id(), ignored -> new class_2487()), true);
		if (client.field_1724.method_5854() instanceof RobotEntity robot && supported(robot.discovery()))
			touch("model:e:" + robot.method_5628() + ":" + robot.discovery().id(), robot.discovery(), "e:" + robot.method_5628(),
				class_1799.field_8037, robot, robot.method_19538(), robot.scriptState, true);

		// Input is sent when it changes and every fifth tick regardless, e.g. unchanged buttons
		// still go out at ticks 10 and 15.
		boolean changed = buttons != lastButtons;
		if (changed || ticks % 5 == 0) {
			ClientPlayNetworking.send(new LiveNetwork.Input(buttons));
			lastButtons = buttons;
		}
		for (var iterator = SESSIONS.values().iterator(); iterator.hasNext();) {
			var session = iterator.next();
			// The session behind an open module screen closes the screen when its resolved stack
			// stops carrying a supported definition or changes instance; otherwise, including when
			// resolve returns null, seen is refreshed so the session does not expire under the
			// screen.
			if (client.field_1755 instanceof ModuleScreen screen && screen.session == session) {
				var currentStack = LiveItemHosts.resolve(client.field_1724, session.target);
				if (currentStack != null && (!supported(Stacks.definition(currentStack))
						|| !Stacks.instance(currentStack).equals(session.instance))) client.method_1507(null);
				else session.seen = now();
			}
			// Effects expire only by time; other sessions expire once untouched for more than 3
			// ticks, e.g. seen at 100 and now 104.
			if (now() >= session.expires || !session.effect && now() - session.seen > 3) {
				if (client.field_1755 instanceof ModuleScreen screen && screen.session == session)
					client.method_1507(null);
				session.close();
				iterator.remove();
				continue;
			}
			// on_input goes only to focused sessions on a tick where the bitmask changed; every
			// surviving session gets on_tick.
			if (changed && session.focused) invoke(session, "on_input", 0F, null, null, null, false);
			invoke(session, "on_tick", 0F, null, null, null, false);
		}
	}

	/**
	 * Keys the hand session by slot, discovery id and item instance, so swapping items in a hand
	 * starts a new session.
	 */
	private static void touchHand(String target, class_1799 stack) {
		var client = class_310.method_1551();
		var discovery = Stacks.definition(stack);
		if (!supported(discovery)) return;
		touch("hand:" + target + ":" + discovery.id() + ":" + Stacks.instance(stack), discovery,
			target, stack, client.field_1724, client.field_1724.method_19538(), ScriptRuntime.state(stack), true);
	}

	/**
	 * Runs one event on a session, loading or replacing its behavior first when needed; model
	 * calls reset the outcome so a run that stops early reports pending, failed or untrusted.
	 */
	private static void invoke(Session session, String event, float delta,
			class_4587 matrices, class_4597 consumers, class_332 draw, boolean model) {
		if (model) {
			session.modelSucceeded = false;
			session.modelOutcome = "pending";
			if (session.canvas != null) session.canvas.resetModel();
		}
		var client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null) return;
		var hash = JavaPrograms.visualHash(session.definition.program().clientSource());
		// When the current source hash has already failed, the event is skipped unless an older
		// behavior is still loaded; in that case the older code keeps running and no reload is
		// tried.
		boolean retryingFailure = hash.equals(session.failed);
		if (retryingFailure && (session.behavior == null || hash.equals(session.hash))) {
			if (model) session.modelOutcome = "failed";
			return;
		}
		try {
			// A reload happens when there is no behavior or the source hash changed and has not
			// already failed; while the class is still loading the event is skipped and the call
			// returns.
			if (session.behavior == null || !hash.equals(session.hash) && !retryingFailure) {
				if (!ServerTrust.allowed()) {
					if (model) session.modelOutcome = "untrusted";
					return;
				}
				var pending = JavaPrograms.loadVisual(session.definition.program().clientSource());
				if (!pending.isDone()) return;
				var type = pending.join();
				var canvas = new LiveCanvas(hash);
				canvas.screen = (title, open) -> {
					if (open) client.method_1507(new ModuleScreen(session, title));
					else if (client.field_1755 instanceof ModuleScreen screen && screen.session == session)
						client.method_1507(null);
				};
				var previousCanvas = session.canvas;
				var previousBehavior = session.behavior;
				var previousVersion = session.hash;
				var previousState = session.local.method_10553();
				RuntimeBudget.begin(8_000_000L, 100_000L);
				// The new behavior and canvas are installed before on_init or on_reload so that
				// event draws on them; if construction or that event throws, canvas, behavior,
				// hash and local are restored and the failure goes to the outer handler.
				try {
					var candidate = type.getDeclaredConstructor().newInstance();
					session.canvas = canvas;
					session.behavior = candidate;
					canvas.begin(null, null, null, false);
					candidate.onEvent(context(session, previousBehavior == null ? "on_init" : "on_reload", delta));
					session.hash = hash;
					session.overruns.clear();
					if (previousCanvas != null) previousCanvas.close();
					DrasaFen.LOGGER.info("Client module {} activated {}",
						session.definition.id().substring(0, 12), hash.substring(0, 12));
				} catch (Throwable failure) {
					canvas.close();
					session.canvas = previousCanvas;
					session.behavior = previousBehavior;
					session.hash = previousVersion;
					session.local = previousState;
					throw failure;
				} finally {
					RuntimeBudget.end();
				}
			}
			session.canvas.begin(matrices, consumers, draw, model, session.modelLight);
			// For a living entity, the canvas overlay is chosen by whether either of two of its
			// counters is above zero.
			if (model && session.entity instanceof class_1309 living)
				session.canvas.overlay = class_4608.method_23624(0F, living.field_6235 > 0 || living.field_6213 > 0);
			RuntimeBudget.begin(4_000_000L, 50_000L);
			session.behavior.onEvent(context(session, event, delta));
			if (model) {
				session.canvas.flushModel();
				session.modelSucceeded = true;
				// A model run that drew no geometry still succeeds but reports "noop".
				session.modelOutcome = session.canvas.modelGeometry > 0 ? "success" : "noop";
			}
			// A completed event clears its overrun count.
			session.overruns.remove(event);
		} catch (Throwable failure) {
			if (model) session.modelOutcome = "failed";
			// The innermost cause is inspected, so a budget overrun wrapped by the module still
			// counts as one.
			var cause = failure;
			while (cause.getCause() != null) cause = cause.getCause();
			// Overruns are tolerated twice per event: merge returns 1, then 2, and only the third
			// overrun pauses the module.
			if (cause instanceof RuntimeBudget.Exceeded
					&& session.overruns.merge(event, 1, Integer::sum) < 3) return;
			// Recording the failed hash makes later calls stop at the early check until the source
			// hash changes.
			session.failed = hash;
			DrasaFen.LOGGER.warn("Client module {} paused at {}: {}",
				session.definition.id(), event, cause.toString());
			// The chat message reports whether an older behavior is still running or the module is
			// paused.
			client.field_1724.method_7353(class_2561.method_43470(session.definition.readableName()
				+ (session.behavior != null && !hash.equals(session.hash)
				? ": client update could not activate; previous code retained."
				: ": client code paused. /ic revise can update it.")), false);
		} finally {
			RuntimeBudget.end();
			if (session.canvas != null) {
				// A failed model run drops any partial geometry before the canvas is ended.
				if (model && !session.modelSucceeded) session.canvas.resetModel();
				session.canvas.end();
			}
		}
	}

	/**
	 * Times are ticks converted to seconds, e.g. world time 200 with delta 0.5 gives 10.025; tick
	 * events report a fixed 0.05 second step.
	 */
	private static VisualContext context(Session session, String event, float delta) {
		var client = class_310.method_1551();
		return new VisualContext(event, session.channel, session.definition, client.field_1687,
			client.field_1724, session.entity, session.stack, session.origin, session.state,
			session.local, session.data, session.canvas, (now() + delta) / 20D,
			(now() - session.created + delta) / 20D,
			event.equals("on_tick") ? 0.05 : client.method_60646().method_60636() / 20D,
			buttons, client.method_22683().method_4486(), client.method_22683().method_4502(),
			session.focused, (action, data) -> {
				// Module actions are dropped silently when the session has no target, the action
				// is not 1 to 48 characters from letters, digits, "_", ".", ":" and "-", or the
				// data is missing or its text exceeds 4096 characters.
				if (session.target.isEmpty() || action == null
					|| !action.matches("[a-zA-Z0-9_.:-]{1,48}")
					|| data == null || data.toString().length() > 4096) return;
				ClientPlayNetworking.send(new LiveNetwork.Action(session.target,
					session.definition.id(), session.instance, action, data.toString()));
			}, session.modelRole, session.visualRole, session.modelView);
	}

	/**
	 * Sessions share an 8 ms wall-clock allowance per frame; once it is spent the rest are skipped
	 * this frame, and because SESSIONS keeps insertion order the newest sessions are the ones
	 * skipped.
	 */
	public static void world(WorldRenderContext context) {
		if (DreamHud.active()) return;
		if (context.matrixStack() == null || context.consumers() == null) return;
		long start = System.nanoTime();
		for (var session : List.copyOf(SESSIONS.values())) {
			if (System.nanoTime() - start > 8_000_000) break;
			invoke(session, "on_world", context.tickCounter().method_60637(false),
				context.matrixStack(), context.consumers(), null, false);
		}
	}

	public static void hud(class_332 draw, float delta) {
		if (DreamHud.active()) return;
		long start = System.nanoTime();
		for (var session : List.copyOf(SESSIONS.values())) {
			if (System.nanoTime() - start > 8_000_000) break;
			// Only focused and effect sessions draw on the HUD.
			if (session.focused || session.effect)
				invoke(session, "on_hud", delta, null, null, draw, false);
		}
	}

	/** Sums the camera yaw, pitch and roll offsets requested by focused and effect modules. */
	public static float[] camera(float delta) {
		var adjustment = new float[3];
		if (DreamHud.active()) return adjustment;
		// Offsets are read from each canvas after on_camera, so all focused and effect modules add
		// together.
		for (var session : List.copyOf(SESSIONS.values())) {
			if (!session.focused && !session.effect) continue;
			invoke(session, "on_camera", delta, null, null, null, false);
			if (session.canvas != null) {
				adjustment[0] += session.canvas.yaw;
				adjustment[1] += session.canvas.pitch;
				adjustment[2] += session.canvas.roll;
			}
		}
		return adjustment;
	}

	/**
	 * Uses no forced role and takes the model light from hostLight.
	 */
	public static void beginModel(Discovery discovery, String target, class_1799 stack,
			class_1297 entity, class_243 origin, class_2487 state, class_4587 matrices,
			class_4597 consumers, float delta) {
		beginModel(discovery, target, stack, entity, origin, state, matrices, consumers, delta, null);
	}

	public static void beginModel(Discovery discovery, String target, class_1799 stack,
			class_1297 entity, class_243 origin, class_2487 state, class_4587 matrices,
			class_4597 consumers, float delta, String forcedRole) {
		beginModel(discovery, target, stack, entity, origin, state, matrices, consumers,
			delta, forcedRole, hostLight(origin));
	}

	/**
	 * Falls back to a fixed packed light value when no world or origin is available.
	 */
	private static int hostLight(class_243 origin) {
		var client = class_310.method_1551();
		return client.field_1687 == null || origin == null ? 15728880
			: class_761.method_23794(client.field_1687, class_2338.method_49638(origin));
	}

	public static void beginModel(Discovery discovery, String target, class_1799 stack,
			class_1297 entity, class_243 origin, class_2487 state, class_4587 matrices,
			class_4597 consumers, float delta, String forcedRole, int modelLight) {
		beginModel(discovery, target, stack, entity, origin, state, matrices, consumers, delta,
			forcedRole, modelLight, null);
	}

	public static void beginModel(Discovery discovery, String target, class_1799 stack,
			class_1297 entity, class_243 origin, class_2487 state, class_4587 matrices,
			class_4597 consumers, float delta, String forcedRole,
			int modelLight, String forcedView) {
		// Held stacks are matched by identity against the player's two hand stacks, so a copy of a
		// held item renders as a plain model target.
		var client = class_310.method_1551();
		// Held stacks are keyed by hand slot and item instance rather than by the render target.
		boolean heldSlot = client.field_1724 != null && !stack.method_7960()
			&& (stack == client.field_1724.method_6047() || stack == client.field_1724.method_6079());
		String renderTarget = heldSlot
			? (stack == client.field_1724.method_6079() ? "off" : "main") : target;
		frameDefinition = discovery;
		frameTarget = renderTarget;
		frameRole = forcedRole == null ? modelRole(renderTarget, stack, entity) : forcedRole;
		frameVisualRole = entity instanceof ScriptBodyEntity body
			? body.visualRole() : frameRole;
		nativeParts = 0;
		NATIVE_GEOMETRY.reset();
		String key = heldSlot ? "hand:" + renderTarget + ":" + discovery.id()
			+ ":" + Stacks.instance(stack) : "model:" + target + ":" + discovery.id();
		// A session is focused when it renders a held stack or the entity the player rides.
		active = DreamHud.active() ? null : touch(key, discovery, renderTarget, stack,
			entity, origin, state,
			heldSlot || entity != null && client.field_1724 != null
				&& client.field_1724.method_5854() == entity);
		// The view defaults to the chosen role unless the caller forces one.
		frameView = forcedView == null ? frameRole : forcedView;
		if (active != null) {
			active.modelRole = frameRole;
			active.visualRole = frameVisualRole;
			active.modelView = frameView;
			active.modelLight = modelLight;
		}
		if (active != null) {
			// After on_model runs, the whole-model pose at index -1 is applied to the caller's
			// matrices.
			invoke(active, "on_model", delta, matrices, consumers, null, true);
			apply(-1, matrices);
		}
	}

	/** Applies the canvas pose of a model part, or of the whole model for index -1, to the matrix stack. */
	public static void apply(int index, class_4587 matrices) {
		if (active == null || active.canvas == null) return;
		var pose = active.canvas.poses.get(index);
		if (pose == null) return;
		var pivot = class_243.field_1353;
		var art = active.definition.art();
		// Declared pivots are in sixteenths of a block, e.g. [8, 0, 8] becomes (0.5, 0, 0.5);
		// index -1 and out-of-range parts pivot at the origin.
		if (index >= 0 && art != null && art.parts() != null && index < art.parts().size()) {
			var declared = art.parts().get(index).pivot();
			if (declared != null) pivot = new class_243(declared.get(0) / 16D,
				declared.get(1) / 16D, declared.get(2) / 16D);
		}
		pose.apply(matrices, pivot);
	}

	/** True when the active module drew its own model geometry this frame. */
	public static boolean drewOwnModel() {
		return active != null && active.modelSucceeded && active.canvas != null
			&& active.canvas.modelGeometry > 0;
	}

	/**
	 * Counts only while a beginModel frame is open.
	 */
	public static void nativePartRendered() {
		if (frameDefinition != null) nativeParts++;
	}

	public static int nativePartsRendered() { return nativeParts; }

	/** Records a native model vertex transformed by the current pose matrix. */
	public static void nativeModelVertex(class_4587 matrices, float x, float y, float z) {
		if (frameDefinition == null) return;
		// Transforms the vertex by the pose matrix (m30 to m32 hold the translation) so native
		// geometry is recorded in the same space as the canvas model.
		var matrix = matrices.method_23760().method_23761();
		double px = x, py = y, pz = z;
		NATIVE_GEOMETRY.vertex(
			matrix.m00() * px + matrix.m10() * py + matrix.m20() * pz + matrix.m30(),
			matrix.m01() * px + matrix.m11() * py + matrix.m21() * pz + matrix.m31(),
			matrix.m02() * px + matrix.m12() * py + matrix.m22() * pz + matrix.m32());
	}

	/**
	 * Writes one receipt per model frame comparing module geometry with native geometry; with no
	 * active session the outcome is "unsupported", and without a canvas the geometry count is 0
	 * and both light values are -1.
	 */
	public static void endModel(boolean fallbackDrawn, String fallbackKind,
			boolean sourceCopyDrawn, boolean velocityAligned) {
		if (frameDefinition != null) {
			var custom = active != null && active.canvas != null
				? active.canvas.modelEvidence.snapshot()
				: new GeometryEvidence().snapshot();
			ModelRenderReceipts.record(now(), frameTarget, frameDefinition.id(),
				frameDefinition.artKey(), frameRole, frameVisualRole, frameView,
				active == null ? "" : active.hash,
				active == null ? "unsupported" : active.modelOutcome,
				active == null || active.canvas == null ? 0
					: active.canvas.modelGeometry, nativeParts, fallbackDrawn, fallbackKind,
				sourceCopyDrawn, velocityAligned, custom, NATIVE_GEOMETRY.snapshot(),
				active == null || active.canvas == null ? -1 : active.canvas.modelMinLight,
				active == null || active.canvas == null ? -1 : active.canvas.modelMaxLight);
		}
		endModel();
	}

	/**
	 * Clearing frameDefinition also stops the native-part recorders until the next beginModel.
	 */
	public static void endModel() {
		active = null;
		frameDefinition = null;
	}

	/**
	 * A screen opened by a module's canvas and bound to its session; each input handler writes its
	 * values into the session's data tag before invoking the matching event, so the module reads
	 * input from data.
	 */
	private static final class ModuleScreen extends class_437 {
		final Session session;

		ModuleScreen(Session session, String title) {
			super(class_2561.method_43470(title));
			this.session = session;
		}

		@Override
		public boolean method_25421() { return false; }

		@Override
		public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
			session.data.method_10549("mouseX", mouseX);
			session.data.method_10549("mouseY", mouseY);
			invoke(session, "on_screen", delta, null, null, draw, false);
		}

		@Override
		public boolean method_25402(double mouseX, double mouseY, int button) {
			pointer(mouseX, mouseY, button, true);
			return true;
		}

		@Override
		public boolean method_25406(double mouseX, double mouseY, int button) {
			pointer(mouseX, mouseY, button, false);
			return true;
		}

		private void pointer(double mouseX, double mouseY, int button, boolean press) {
			session.data.method_10549("mouseX", mouseX);
			session.data.method_10549("mouseY", mouseY);
			session.data.method_10569("button", button);
			session.data.method_10556("pressed", press);
			invoke(session, "on_pointer", 0F, null, null, null, false);
		}

		@Override
		public boolean method_25404(int key, int scan, int modifiers) {
			// Escape closes the screen without reaching the module; other keys are sent to it.
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				method_25419();
				return true;
			}
			session.data.method_10569("key", key);
			session.data.method_10569("modifiers", modifiers);
			session.data.method_10556("pressed", true);
			invoke(session, "on_key", 0F, null, null, null, false);
			return true;
		}

		/**
		 * Key release uses the same on_key event as press, told apart by the "pressed" flag.
		 */
		@Override
		public boolean method_16803(int key, int scan, int modifiers) {
			session.data.method_10569("key", key);
			session.data.method_10569("modifiers", modifiers);
			session.data.method_10556("pressed", false);
			invoke(session, "on_key", 0F, null, null, null, false);
			return true;
		}

		@Override
		public boolean method_25400(char character, int modifiers) {
			session.data.method_10582("character", String.valueOf(character));
			invoke(session, "on_character", 0F, null, null, null, false);
			return true;
		}

		@Override
		public void method_25432() {
			invoke(session, "on_close", 0F, null, null, null, false);
		}
	}

	/**
	 * Closes every session and empties all caches; lastButtons returns to -1 so input is sent on
	 * the next tick.
	 */
	public static void clear() {
		for (var session : SESSIONS.values()) session.close();
		SESSIONS.clear();
		DEFINITIONS.clear();
		RULES.clear();
		RULE_STATES.clear();
		CustomSounds.clear();
		ModelRenderReceipts.clear();
		active = null;
		frameDefinition = null;
		buttons = 0;
		lastButtons = -1;
	}

	private LiveVisuals() {
	}
}

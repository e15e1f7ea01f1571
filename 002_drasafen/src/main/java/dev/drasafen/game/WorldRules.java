/*
 * Keeps the server's list of player-requested world rules, turns each rule's Java source into a
 * live WorldBehavior, and routes game events into it. At server start, load reads the JSON file
 * for each rule. From then on, tick compiles and instantiates behaviors, installs their game-code
 * patches through attach, runs on_tick, pushes state to clients and saves changes now and then.
 * Fabric callbacks and the public entry points (damage, entityTick, input, action) go through
 * dispatch, invoke and run, which wrap each call in a RuntimeBudget and pause the rule on any
 * Throwable. The shared RULES list and the TICKED/ALL/ACTIVE summary must be rebuilt by refresh
 * after any change to a rule's enabled flag, behavior or subscriptions.
 */
package dev.drasafen.game;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.ScriptProgram;
import dev.drasafen.patch.GamePatches;
import dev.drasafen.patch.PatchDispatcher;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.WorldBehavior;
import dev.drasafen.runtime.WorldContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * World mods: player-requested rules authored as Java {@code WorldBehavior} classes and dispatched
 * with per-invocation budgets, so a failing rule is paused instead of breaking the server. Rules
 * persist per save under {@code drasafen/rules/}, one file per rule.
 */
public final class WorldRules {

    /** One persisted world mod and its runtime state. */
    public static final class Rule {
        public final String id;
        String title;
        String request;
        String summary;
        String instructions;
        String source;
        String clientSource;
        String model;
        /**
         * Empty while the rule is healthy; otherwise the event name plus a truncated root-cause
         * message, set by pause or by the crash check in load.
         */
        String error = "";
        /**
         * Cleared by pause, toggle, delete and the crash check in load; dispatch and refresh skip
         * disabled rules, and tick does not compile them.
         */
        boolean enabled = true;
        /**
         * Creation time in milliseconds; load sorts by it, so a rule's /ic number follows creation
         * order, and revise restores it after read overwrites it.
         */
        long created;
        /**
         * The rule's own persistent compound, kept across rewrites; tick pushes it to clients and
         * saves it to disk when its string form changes.
         */
        public final class_2487 state;

        /**
         * Null until tick has compiled and initialised the source, and again after pause or
         * disabling; a null behavior means no events reach the rule.
         */
        WorldBehavior behavior;
        /**
         * worldHash of the source that produced the current behavior; tick recompiles whenever the
         * hash of the present source differs from it.
         */
        String loadedHash = "";
        /**
         * Hash of a source whose compile or on_init failed, so tick does not retry the same code
         * each tick; revise and toggle clear it.
         */
        String failedHash = "";
        /**
         * Compile in flight, started once by tick and polled on later ticks until done; revise
         * drops it so the new source is compiled instead.
         */
        CompletableFuture<Class<? extends WorldBehavior>> loading;

        /** Entity types this rule wants per-tick callbacks for; {@link #all} means every type. */
        final Set<class_1299<?>> ticked = new HashSet<>();
        boolean all;
        /** Last state snapshot broadcast to clients. */
        String syncedState = "";
        /** Last state snapshot written to disk. */
        String writtenState = "";

        Rule(String id, class_2487 state) {
            this.id = id;
            this.state = state;
        }

        /** Presentation-only form shipped to clients. */
        Discovery visual() {
            // Builds the client-facing Discovery from fixed presentation values plus the rule's
            // id, title, summary, model and created time, with a ScriptProgram holding both
            // sources and the instructions (null instructions become empty).
            ScriptProgram program = new ScriptProgram(2, source, instructions == null ? "" : instructions, 1.0,
                List.of(0.5, 0.5, 0.5), clientSource);
            return new Discovery(2, id, title, "rule", List.of("rule"), List.of(), 1, "orb", "plain", "none", 0, 0, 0L,
                0, List.of(), model, created, title, summary, Map.of(), null, null, null, program);
        }

        boolean hasClient() {
            // A client source made only of whitespace counts as absent.
            return clientSource != null && !clientSource.isBlank();
        }

        /** The patch subset that targets client classes. */
        List<GamePatches.Hook> clientHooks() {
            return hooks.stream().filter(WorldRules::clientHook).toList();
        }

        boolean syncs() {
            // A rule needs client sync if it has client code or any hook on a net.minecraft.client
            // class; send and publish skip or remove rules for which this is false.
            return hasClient() || !clientHooks().isEmpty();
        }

        /** Game-code hooks the rule patches; empty for ordinary rules. */
        List<GamePatches.Hook> hooks = List.of();
        /**
         * Set on the server thread once patches are subscribed and cleared by detach; a non-null
         * value stops attach from installing the hooks twice.
         */
        volatile PatchDispatcher.Subscriber patched;
    }

    /** Hooks that target client classes under net.minecraft.client. */
    static boolean clientHook(GamePatches.Hook hook) {
        String type = hook.className();
        // Leading whitespace is stripped so a padded class name still counts as a client class; a
        // null class name never does.
        return type != null && type.strip().startsWith("net.minecraft.client.");
    }

    /** Whether a rule's client hooks are shipped to this player. */
    private static boolean shipsHooks(MinecraftServer s, class_3222 player) {
        // Client hooks go to every player when method_3816 holds; otherwise they go only to
        // players whose profile fails the method_19466 check.
        return s.method_3816() || !s.method_19466(player.method_7334());
    }

    public static Rule remote(String id, String title) {
        // A rule built this way has an empty state compound and only id and title set; every other
        // field keeps its default.
        Rule rule = new Rule(id, new class_2487());
        rule.title = title;
        return rule;
    }

    public static String title(Rule rule) {
        return rule.title;
    }

    /**
     * Copy-on-write, so event handlers and tick can iterate over a snapshot while commands add or
     * remove rules in the same pass.
     */
    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();
    /**
     * Union of the ticked sets of every enabled rule with a behavior, swapped in whole by refresh,
     * so readers never see a half-built set.
     */
    private static volatile Set<class_1299<?>> TICKED = Set.of();
    private static volatile boolean ALL;
    /**
     * False when no enabled rule has a behavior; most Fabric callbacks test it first and return
     * the default result with no dispatch.
     */
    private static volatile boolean ACTIVE;
    /**
     * Set by load and cleared on shutdown; tick ignores any other server instance, and callbacks
     * that capture a server compare against it before acting.
     */
    private static MinecraftServer server;
    /** Set while redamage re-applies damage, so the damage hook does not dispatch it again. */
    private static final ThreadLocal<Boolean> REENTRY = ThreadLocal.withInitial(() -> false);

    private static Path directory(MinecraftServer s) {
        // Rule files sit in drasafen/rules under the path that method_27050 returns for
        // class_5218.field_24188; the crash marker and the deleted/ backups sit there too.
        return s.method_27050(class_5218.field_24188).resolve("drasafen/rules");
    }

    /** Hook installs run on one background thread, off the server tick. */
    private static final ExecutorService PATCHER = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so a patch install that is still queued does not keep the JVM alive at
        // shutdown.
        Thread t = new Thread(r, "DrasaFen-patch");
        t.setDaemon(true);
        return t;
    });
    /** Shown to operators on join when patching rules were paused because the last session ended
     *  while patches were live (see {@link #marker}). */
    private static String crashNotice = "";
    /**
     * Time in milliseconds of the last logged host error; hostError uses it to log at most one
     * failure per ten seconds.
     */
    private static long lastHostError;

    /** Written while patches are live and removed on clean shutdown. */
    private static Path marker(MinecraftServer s) {
        return directory(s).resolve(".patches-active");
    }

    public static void init() {
        // Rules load once the server has started, so the save directory and the server field are
        // ready before any event or tick can reach them.
        ServerLifecycleEvents.SERVER_STARTED.register(WorldRules::load);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // Each rule is unpatched and written synchronously with writeNow, so its state is on
            // disk before the server goes down.
            for (Rule rule : RULES) {
                detach(rule);
                writeNow(s, rule);
            }
            // Clearing RULES and refreshing drops ACTIVE to false, so events that arrive late
            // during shutdown dispatch nothing.
            RULES.clear();
            refresh();
            server = null;
            try {
                // Deleting the marker is what tells the next load that this session ended cleanly;
                // if the server dies first, the marker stays and load pauses the patching rules.
                Files.deleteIfExists(marker(s));
            } catch (Exception ignored) {
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(WorldRules::tick);

        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // The player argument is the entity itself when it is a player and null otherwise; the
            // result is ignored, so rules cannot veto a load.
            if (ACTIVE) dispatch("on_entity_load", world, entity instanceof class_3222 p ? p : null, entity, c -> {});
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Death is only observed: the killer is passed as the player when it is one, and the
            // damage source and attacker go into the context.
            if (ACTIVE && entity.method_37908() instanceof class_3218 world) {
                class_1297 attacker = source.method_5529();
                dispatch("on_death", world, attacker instanceof class_3222 p ? p : null, entity, c -> {
                    c.damageSource = source;
                    c.other = source.method_5529();
                });
            }
        });
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, block) -> {
            // BEFORE lets the break go ahead when it returns true, so a rule that claims
            // on_block_break cancels the break.
            if (!ACTIVE || !(world instanceof class_3218 sw) || !(player instanceof class_3222 p)) return true;
            return !dispatch("on_block_break", sw, p, null, c -> { c.pos = pos; c.blockState = state; });
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            // method_22430 is the result with no claim; when a rule claims on_use_item,
            // method_22431 wraps the same stack instead.
            if (!ACTIVE || !(world instanceof class_3218 sw) || !(player instanceof class_3222 p)) return class_1271.method_22430(stack);
            return dispatch("on_use_item", sw, p, null, c -> { c.hand = hand; c.stack = stack; }) ? class_1271.method_22431(stack) : class_1271.method_22430(stack);
        });
        // The && chain short-circuits, so dispatch only runs for a server world and a server
        // player; a claim yields field_5814, anything else field_5811.
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
            ACTIVE && world instanceof class_3218 sw && player instanceof class_3222 p
                && dispatch("on_use_block", sw, p, null, c -> {
                    c.hand = hand; c.stack = player.method_5998(hand); c.pos = hit.method_17777(); c.side = hit.method_17780(); c.blockState = world.method_8320(hit.method_17777()); })
                ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            ACTIVE && world instanceof class_3218 sw && player instanceof class_3222 p
                && dispatch("on_use_entity", sw, p, entity, c -> { c.hand = hand; c.stack = player.method_5998(hand); c.other = player; })
                ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            ACTIVE && world instanceof class_3218 sw && player instanceof class_3222 p
                && dispatch("on_attack_entity", sw, p, entity, c -> { c.hand = hand; c.stack = player.method_5998(hand); c.other = player; })
                ? class_1269.field_5814 : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((player, world, hand, pos, side) ->
            ACTIVE && world instanceof class_3218 sw && player instanceof class_3222 p
                && dispatch("on_attack_block", sw, p, null, c -> { c.hand = hand; c.stack = player.method_5998(hand); c.pos = pos; c.side = side; c.blockState = world.method_8320(pos); })
                ? class_1269.field_5814 : class_1269.field_5811);
        // Chat is allowed when ACTIVE is false or no rule claims on_chat; a claim blocks the
        // message.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
            !ACTIVE || !dispatch("on_chat", sender.method_51469(), sender, null, c -> c.message = message.method_44862()));
        ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> {
            if (ACTIVE) dispatch("on_respawn", player.method_51469(), player, player, c -> {});
        });
        // JOIN work is queued onto the server thread with execute, because it reads RULES, sends
        // packets and dispatches to behaviors.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> s.execute(() -> {
            for (Rule rule : RULES) {
                if (rule.enabled) send(s, handler.field_14140, rule);
            }
            // The safe-start notice from load goes only to joining players for whom method_5687(2)
            // holds, and it repeats on each such join until the next load clears it.
            if (!crashNotice.isEmpty() && handler.field_14140.method_5687(2)) {
                NativeApi.message(handler.field_14140, class_2561.method_43470(crashNotice), false);
            }
            if (ACTIVE) dispatch("on_player_join", (class_3218) handler.field_14140.method_37908(), handler.field_14140, handler.field_14140, c -> {});
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> {
            if (ACTIVE) dispatch("on_player_leave", (class_3218) handler.field_14140.method_37908(), handler.field_14140, handler.field_14140, c -> {});
        });
    }

    // -- entity ticks: only run for types a rule subscribed to

    public static boolean ticking(class_1297 entity) {
        // Cheap test for whether any rule wants ticks for this entity's type; ALL covers rules
        // that subscribed with a null type.
        return ACTIVE && (ALL || TICKED.contains(entity.method_5864()));
    }

    public static void entityTick(class_3218 world, class_1297 entity) {
        // Entities for which method_31481 holds get no rule ticks.
        if (entity.method_31481()) return;
        for (Rule rule : RULES) {
            if (!rule.enabled || rule.behavior == null) continue;
            // A rule gets the tick if it subscribed to all types or to this entity's type; the
            // call runs with light set, so the explicit lighter budget in run applies.
            if (!rule.all && !rule.ticked.contains(entity.method_5864())) continue;
            invoke(rule, "on_entity_tick", world, entity instanceof class_3222 p ? p : null,
                entity, c -> {}, true);
        }
    }

    /** Asks every rule about incoming damage. Returns {@code Float.NaN} when a rule cancelled it,
     *  the rule-modified amount otherwise, or {@code null} to leave it. */
    public static Float damage(class_1309 victim, class_1282 source, float amount) {
        // Returns null at once when no rule is active, when redamage is re-applying a hit on this
        // thread, or when the victim is not in a server world.
        if (!ACTIVE || REENTRY.get() || !(victim.method_37908() instanceof class_3218 world)) return null;
        // One-element array holding the running amount, so each rule sees the amount as the rules
        // before it changed it.
        float[] result = { amount };
        boolean cancelled = false;
        for (Rule rule : RULES) {
            if (!rule.enabled || rule.behavior == null) continue;
            WorldContext c = context(rule, "on_damage", world,
                source.method_5529() instanceof class_3222 p ? p : null, victim);
            c.damageSource = source;
            c.other = source.method_5529();
            c.amount = result[0];
            if (run(rule, c, false)) {
                cancelled = true;
            }
            // A rule's new amount is kept only if it is finite and not negative; otherwise the
            // previous value carries on. For example, 10 changed to 6 by one rule and to NaN by
            // the next ends as 6.
            if (Float.isFinite(c.amount) && c.amount >= 0.0f) result[0] = c.amount;
        }
        // One cancelling rule is enough for NaN, yet every later rule still runs and may still
        // change the amount.
        if (cancelled) return Float.NaN;
        // Null signals no change; with 10 in and 10 out the caller gets null, not 10.
        return result[0] == amount ? null : result[0];
    }

    public static void hostError(String event, RuntimeException error) {
        // Throttle example: a failure at 0 s is logged, one at 5 s is dropped, and one at 12 s is
        // logged and restarts the ten-second window.
        long now = System.currentTimeMillis();
        if (now - lastHostError > 10_000L) {
            lastHostError = now;
            DrasaFen.LOGGER.error("World rule hook {} failed", event, error);
        }
    }

    /** Re-applies damage without dispatching it to the rules again. */
    public static boolean redamage(class_1309 victim, class_1282 source, float amount) {
        // The flag is per thread and reset in finally, so damage() skips rules only for this
        // nested call, and a thrown exception cannot leave it stuck on.
        REENTRY.set(true);
        try {
            return victim.method_37908() instanceof class_3218 world && victim.method_5643(source, amount);
        } finally {
            REENTRY.set(false);
        }
    }

    public static void input(class_3222 player) {
        // Fires the rule event on_input with the player as both actor and entity; what the rules
        // return does not matter here.
        if (ACTIVE) dispatch("on_input", player.method_51469(), player, player, c -> {});
    }

    /** An action a client sends back to the rule with the given id. */
    public static void action(class_3222 player, String id, String action, class_2487 data) {
        for (Rule rule : RULES) {
            // Only the rule whose id matches and which is enabled gets the action; invoke also
            // returns early if that rule has no behavior yet.
            if (!rule.id.equals(id) || !rule.enabled) continue;
            invoke(rule, "on_action", player.method_51469(), player,
                player, c -> { c.action = action; c.data = data; }, false);
        }
    }

    // -- entity tick subscriptions

    public static void subscribe(Rule rule, class_1299<?> type) {
        // A null type subscribes the rule to every entity type; unsubscribe only removes specific
        // types and does not undo this.
        if (type == null) rule.all = true;
        else rule.ticked.add(type);
        refresh();
    }

    public static void unsubscribe(Rule rule, class_1299<?> type) {
        rule.ticked.remove(type);
        refresh();
    }

    private static void refresh() {
        // Rebuilds the global tick filter and the ACTIVE flag from scratch, counting only enabled
        // rules that have a behavior.
        HashSet<class_1299<?>> types = new HashSet<>();
        boolean all = false;
        boolean active = false;
        for (Rule rule : RULES) {
            if (!rule.enabled || rule.behavior == null) continue;
            types.addAll(rule.ticked);
            all |= rule.all;
            active = true;
        }
        // Publishes an immutable copy, so entity-tick checks on other threads read a set that is
        // never changed afterwards.
        TICKED = Set.copyOf(types);
        ALL = all;
        ACTIVE = active;
    }

    /** Sends a size- and range-checked visual event to the rule's client code for players within
     *  the radius. */
    public static void visual(Rule rule, class_3218 world, String channel, class_2487 data,
                              class_243 position, int ticks, double radius) {
        // Rules with no client code return quietly; bad arguments from a rule with client code
        // throw, and run turns that into a pause.
        if (!rule.hasClient()) return;
        // Limits: channel at most 48 characters, data at most 4096 characters as text, ticks 1 to
        // 1200, radius 0 to 256 and finite, and a position whose method_1027 value is finite.
        if (channel == null || channel.length() > 48 || data == null || data.toString().length() > 4096
                || ticks < 1 || ticks > 1200 || !Double.isFinite(radius) || radius < 0 || radius > 256
                || position == null || !Double.isFinite(position.method_1027())) {
            throw new IllegalArgumentException("Invalid visual message");
        }
        // The version pairs the rule id with the hash of its client source, which lets a client
        // tell whether the event matches the client code it holds.
        String version = rule.id + ":" + JavaPrograms.visualHash(rule.clientSource);
        for (class_3222 player : world.method_18456()) {
            // Distances are compared squared: with radius 16, players whose method_5707 value is
            // over 256 are skipped.
            if (player.method_5707(position) > radius * radius) continue;
            JsonObject message = new JsonObject();
            message.addProperty("version", version);
            message.addProperty("channel", channel);
            message.addProperty("data", data.toString());
            message.addProperty("x", position.field_1352);
            message.addProperty("y", position.field_1351);
            message.addProperty("z", position.field_1350);
            message.addProperty("ticks", ticks);
            message.addProperty("target", "r:" + rule.id);
            message.addProperty("instance", "");
            Network.send(player, "visual_event", message.toString());
        }
    }

    // -- dispatch + isolation

    private static boolean dispatch(String event, class_3218 world, class_3222 player,
                                     class_1297 entity, java.util.function.Consumer<WorldContext> details) {
        // Every eligible rule runs, even after one has claimed the event; a single claim makes the
        // whole dispatch count as claimed.
        boolean claimed = false;
        for (Rule rule : RULES) {
            if (!rule.enabled || rule.behavior == null) continue;
            claimed |= invoke(rule, event, world, player, entity, details, false);
        }
        return claimed;
    }

    private static WorldContext context(Rule rule, String event, class_3218 world,
                                         class_3222 player, class_1297 entity) {
        // on_tick and on_entity_tick contexts get 0.05 as the last WorldContext argument; every
        // other event gets 0.
        return new WorldContext(rule, event, world.method_8503(), world, player, entity,
            event.equals("on_tick") || event.equals("on_entity_tick") ? 0.05 : 0);
    }

    private static boolean invoke(Rule rule, String event, class_3218 world, class_3222 player,
                                   class_1297 entity, java.util.function.Consumer<WorldContext> details,
                                   boolean light) {
        // Events in a dream world, or that involve a player in an active dream trial as actor or
        // entity, reach no rule and count as unclaimed.
        if (DreamTrials.isDreamWorld(world) || DreamTrials.active(player)
            || entity instanceof class_3222 actor && DreamTrials.active(actor)) return false;
        if (rule.behavior == null) return false;
        WorldContext c = context(rule, event, world, player, entity);
        // The caller's consumer fills in event-specific fields, such as position, hand or message,
        // before the behavior sees the context.
        details.accept(c);
        return run(rule, c, light);
    }

    private static boolean run(Rule rule, WorldContext c, boolean light) {
        // The dream check is repeated here because damage() calls run directly, without going
        // through invoke.
        if (DreamTrials.isDreamWorld(c.world) || DreamTrials.active(c.player)
            || c.entity instanceof class_3222 actor && DreamTrials.active(actor)) return false;
        // Light calls (entity ticks) use the explicit limits 3_000_000 and 30_000; all others use
        // RuntimeBudget's no-argument default.
        if (light) {
            RuntimeBudget.begin(3_000_000L, 30_000L);
        } else {
            RuntimeBudget.begin();
        }
        try {
            return rule.behavior.onEvent(c);
        } catch (Throwable t) {
            // Any Throwable, including one raised by the budget, pauses the rule and counts as no
            // claim, so the game event goes ahead as normal; end still runs in finally.
            pause(rule, c.event, t);
            return false;
        } finally {
            RuntimeBudget.end();
        }
    }

    /** Called after a hook failed: the rule is disabled, unpatched and reported to operators. */
    private static void pause(Rule rule, String event, Throwable t) {
        // Reads the field into a local so that a shutdown clearing server cannot switch targets
        // partway through this method.
        MinecraftServer s = server;
        if (s != null && !s.method_18854()) {
            // Pausing touches server state, so it runs on the server thread.
            s.execute(() -> pause(rule, event, t));
            return;
        }
        detach(rule);
        // Walks down to the deepest cause and stops on a self-referencing cause, so the message
        // names the real failure and not a wrapper.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String detail = root.getClass().getSimpleName() + ": " + root.getMessage();
        // Detail is cut to 220 characters so the stored error and the chat line stay short.
        if (detail.length() > 220) detail = detail.substring(0, 220);
        // Once disabled with a null behavior, the rule is skipped by dispatch, refresh and tick
        // until /ic modon or /ic modfix turns it back on.
        rule.error = event + " " + detail;
        rule.enabled = false;
        rule.behavior = null;
        refresh();
        DrasaFen.LOGGER.warn("World rule {} paused at {}: {}", rule.title, event, detail);
        if (server != null) {
            // Players for whom method_5687(2) holds get the paused message with the rule's 1-based
            // list number for the fix and retry commands.
            for (class_3222 p : server.method_3760().method_14571()) {
                if (p.method_5687(2)) {
                    NativeApi.message(p, class_2561.method_43470(
                        "World mod \"" + rule.title + "\" paused (" + detail + "). /ic modfix "
                            + (RULES.indexOf(rule) + 1) + " <change> rewrites it, /ic modon "
                            + (RULES.indexOf(rule) + 1) + " retries."), false);
                }
                // Players' clients are told to drop the rule's presentation and client hooks, but
                // only for rules that sync at all.
                if (rule.syncs()) Network.send(p, "rule_remove", rule.id);
            }
            // The disabled flag and the error are saved, so the pause holds after a restart.
            write(server, rule);
        }
    }

    private static void tick(MinecraftServer s) {
        // Ignores ticks from any server other than the one load recorded.
        if (s != server) return;
        for (Rule rule : RULES) {
            if (!rule.enabled) continue;
            // The source is hashed on each tick, so a changed source (from revise, for example) is
            // noticed without any extra signal.
            String hash = JavaPrograms.worldHash(rule.source);
            if (rule.behavior == null || !hash.equals(rule.loadedHash)) {
                // The source that last failed is skipped until it changes or failedHash is
                // cleared.
                if (hash.equals(rule.failedHash)) continue;
                // Compiling is asynchronous: the first tick starts it and later ticks wait, so the
                // server tick never blocks on the compiler.
                if (rule.loading == null) rule.loading = JavaPrograms.loadWorld(rule.source);
                if (!rule.loading.isDone()) continue;
                // The future is taken and the field cleared before joining, so a failure here does
                // not leave a finished future behind to be reused.
                CompletableFuture<Class<? extends WorldBehavior>> loading = rule.loading;
                rule.loading = null;
                try {
                    WorldBehavior previous = rule.behavior;
                    // Old subscriptions are copied because on_init or on_reload re-subscribes from
                    // an empty set, and a failure must restore the old set.
                    Set<class_1299<?>> oldTicked = Set.copyOf(rule.ticked);
                    boolean oldAll = rule.all;
                    RuntimeBudget.begin();
                    try {
                        WorldBehavior behavior = loading.join().getDeclaredConstructor().newInstance();
                        // Subscriptions are reset before the first event, so the new behavior
                        // starts with only the types it subscribes to itself.
                        rule.ticked.clear();
                        rule.all = false;
                        rule.behavior = behavior;
                        // A rule's first behavior gets on_init and a replacement gets on_reload,
                        // both with the world from method_30002 and no player or entity.
                        behavior.onEvent(context(rule, previous == null ? "on_init" : "on_reload",
                            s.method_30002(), null, null));
                    } catch (Throwable e) {
                        // Rollback: the previous behavior and subscriptions come back before the
                        // exception is rethrown to the outer handler.
                        rule.behavior = previous;
                        rule.ticked.clear();
                        rule.ticked.addAll(oldTicked);
                        rule.all = oldAll;
                        throw e;
                    } finally {
                        RuntimeBudget.end();
                    }
                    // These fields are recorded only after on_init or on_reload returns without
                    // error, so a failed load is tried again once the source changes.
                    rule.loadedHash = hash;
                    rule.error = "";
                    refresh();
                    // Patches are installed only after a successful init, and attach itself
                    // returns at once when there are no hooks or they are already in.
                    attach(s, rule);
                    DrasaFen.LOGGER.info("World rule active: {}", rule.title);
                } catch (Throwable t) {
                    // The failing hash is recorded before the pause, so the next tick does not
                    // compile the same code again even after the rule is re-enabled.
                    rule.failedHash = hash;
                    pause(rule, "on_init", t);
                    continue;
                }
            }
            // The rule's on_tick runs right after a successful load in the same pass, and runs on
            // each later tick.
            if (rule.behavior != null) invoke(rule, "on_tick", s.method_30002(), null, null, c -> {}, false);
            // Every tenth value of method_3780, the rule's state is pushed to all players if it
            // changed and its text is at most 4096 characters; larger states are not sent.
            if (rule.syncs() && s.method_3780() % 10 == 0) {
                String snapshot = rule.state.toString();
                if (!snapshot.equals(rule.syncedState) && snapshot.length() <= 4096) {
                    rule.syncedState = snapshot;
                    JsonObject m = new JsonObject();
                    m.addProperty("id", rule.id);
                    m.addProperty("state", snapshot);
                    for (class_3222 p : s.method_3760().method_14571()) Network.send(p, "rule_state", m.toString());
                }
            }
        }
        // persist in-game state changes about every 30 seconds
        if (s.method_3780() % 600 == 0) {
            // Saves only rules whose state text differs from what serialize last recorded, so
            // unchanged rules cause no disk writes.
            for (Rule rule : RULES) if (!rule.state.toString().equals(rule.writtenState)) write(s, rule);
        }
    }

    /** Installs the rule's game-code hooks off-thread and subscribes the rule once they are in;
     *  a dedicated server skips hooks on client classes. */
    private static void attach(MinecraftServer s, Rule rule) {
        // When method_3816 holds, hooks on net.minecraft.client classes are removed before
        // anything is installed.
        List<GamePatches.Hook> hooks = s.method_3816() ? rule.hooks.stream().filter(h -> !clientHook(h)).toList()
            : rule.hooks;
        if (hooks.isEmpty() || rule.patched != null) return;
        // Resolving and installing hooks happen on the patcher thread; subscribing the rule waits
        // for the server thread.
        PATCHER.execute(() -> {
            try {
                ArrayList<GamePatches.Resolved> resolved = new ArrayList<>();
                for (GamePatches.Hook hook : hooks) {
                    GamePatches.Resolved r = GamePatches.resolve(hook);
                    GamePatches.install(r);
                    resolved.add(r);
                }
                // Rule state is checked again on the server thread, because the rule may have been
                // disabled, paused, re-patched or unloaded while the install ran.
                s.execute(() -> {
                    if (!rule.enabled || rule.behavior == null || rule.patched != null || server != s) return;
                    try {
                        // The crash marker is written before the subscriber goes live, so a crash
                        // while patches are active leaves the marker for load to find.
                        Files.createDirectories(directory(s));
                        Files.writeString(marker(s), "patched");
                    } catch (Exception ignored) {
                    }
                    PatchDispatcher.Subscriber subscriber = new PatchDispatcher.Subscriber() {
                        @Override public void call(PatchDispatcher.Call call) throws Throwable { patchCall(rule, resolved, call); }
                        @Override public void failed(Throwable reason) { pause(rule, "on_patch", reason); }
                    };
                    // Recording the subscriber first lets detach find and remove it even if a
                    // failure occurs while the hooks are being subscribed.
                    rule.patched = subscriber;
                    for (GamePatches.Resolved r : resolved) GamePatches.subscribe(r, subscriber);
                    DrasaFen.LOGGER.info("World rule {} patched {}", rule.title,
                        resolved.stream().map(GamePatches.Resolved::signature).toList());
                });
            } catch (Throwable t) {
                // An install failure on the patcher thread pauses the rule; pause itself moves the
                // work to the server thread.
                pause(rule, "patch install", t);
            }
        });
    }

    private static void detach(Rule rule) {
        // The field is cleared before unsubscribing, so a later attach is not blocked and detach
        // is harmless to call again.
        PatchDispatcher.Subscriber s = rule.patched;
        rule.patched = null;
        if (s != null) GamePatches.unsubscribe(s);
    }

    /** Runs a patched game-code call through the rule's behavior under a budget and applies its
     *  cancel or return value. */
    private static void patchCall(Rule rule, List<GamePatches.Resolved> resolved,
                                  PatchDispatcher.Call call) throws Throwable {
        // Reads server and behavior once, so a pause or shutdown running at the same time cannot
        // swap them in the middle of the call; disabled or unloaded rules let the game call run
        // unchanged.
        MinecraftServer s = server;
        WorldBehavior behavior = rule.behavior;
        if (s == null || behavior == null || !rule.enabled) return;
        String hook = "";
        // Looks up the hook's Class.method label by the call's key, for the rule to tell its
        // patches apart; it stays empty if no key matches.
        for (GamePatches.Resolved r : resolved) {
            if (r.key().equals(call.key)) {
                hook = r.hook().className() + "." + r.hook().method();
                break;
            }
        }
        // The world is the calling entity's server world when self is an entity; otherwise it
        // falls back to method_30002.
        class_3218 world = call.self instanceof class_1297 e && e.method_37908() instanceof class_3218 w
            ? w : s.method_30002();
        WorldContext c = new WorldContext(rule, "on_patch", s, world,
            call.self instanceof class_3222 p ? p : null, call.self instanceof class_1297 e ? e : null, 0);
        c.hook = hook;
        c.at = call.at;
        c.self = call.self;
        c.args = call.args;
        c.returnValue = call.result;
        // Runs under the same explicit limits as entity ticks; exceptions are not caught here and
        // pass up to the caller.
        RuntimeBudget.begin(3_000_000L, 30_000L);
        try {
            behavior.onEvent(c);
        } finally {
            RuntimeBudget.end();
        }
        // Cancelling only counts at a head hook, and the rule's returnValue becomes the value
        // returned in place of the original.
        if (call.at.equals("head") && c.cancelled) {
            call.cancelled = true;
            call.cancelValue = c.returnValue;
        }
        // At a return hook the rule's returnValue always replaces the result, so a rule that
        // leaves it unchanged passes the original through.
        if (call.at.equals("return")) call.result = c.returnValue;
    }

    /** Asks an NPC on the rule's behalf; the answer or error comes back as the rule's
     *  {@code on_answer} event. */
    public static boolean ask(Rule rule, String persona, String message, String tag) {
        // Returns false before the server has started or after it stopped; otherwise it returns
        // what NpcBrain.ask returns.
        MinecraftServer s = server;
        if (s == null) return false;
        return NpcBrain.ask(s, rule, persona, message,
            text -> {
                // The rule is checked again when the answer arrives, so an answer for a rule
                // paused or disabled meanwhile is dropped; a null tag reaches the rule as an empty
                // string.
                if (rule.enabled && rule.behavior != null) {
                    invoke(rule, "on_answer", s.method_30002(), null, null,
                        c -> { c.action = tag == null ? "" : tag; c.data.method_10582("text", text); }, false);
                }
            },
            error -> {
                if (rule.enabled && rule.behavior != null) {
                    invoke(rule, "on_answer", s.method_30002(), null, null,
                        c -> { c.action = tag == null ? "" : tag; c.data.method_10582("error", String.valueOf(error.getMessage())); }, false);
                }
            });
    }

    // -- persistence + model calls + management commands

    private static void load(MinecraftServer s) {
        // Reset for the new save: the server, the rule list and any earlier safe-start notice are
        // replaced before files are read.
        server = s;
        RULES.clear();
        crashNotice = "";
        // A marker left on disk means the last session did not reach the clean shutdown path while
        // patches were live.
        boolean crashed = Files.exists(marker(s));
        try {
            Path dir = directory(s);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::getFileName)).toList()) {
                        try {
                            JsonObject j = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                            // A file without an id, with bad state text or missing required fields
                            // throws; it is logged and skipped, and the other rules still load.
                            Rule rule = new Rule(j.get("id").getAsString(),
                                j.has("state") ? class_2522.method_10718(j.get("state").getAsString()) : new class_2487());
                            read(rule, j);
                            RULES.add(rule);
                        } catch (Exception e) {
                            DrasaFen.LOGGER.warn("Unreadable world rule {}: {}", file.getFileName(), e.toString());
                        }
                    }
                }
            }
            // Sorting by created time sets the /ic numbers; the sort is stable, so rules with
            // equal times keep their file-name order.
            RULES.sort(Comparator.comparingLong(r -> r.created));
            if (crashed) {
                ArrayList<String> names = new ArrayList<>();
                for (Rule rule : RULES) {
                    // After a crash only enabled rules with hooks are paused, and each is saved
                    // right away so the pause survives another crash.
                    if (rule.enabled && !rule.hooks.isEmpty()) {
                        rule.enabled = false;
                        rule.error = "paused: the last session ended while it patched game code";
                        names.add(rule.title);
                        writeNow(s, rule);
                    }
                }
                // The marker goes away once the patching rules are off; attach writes it again
                // only when a rule is re-enabled and patched.
                Files.deleteIfExists(marker(s));
                if (!names.isEmpty()) {
                    crashNotice = "Safe start: world mods that patch game code were paused because the "
                        + "last session ended abnormally: " + String.join(", ", names)
                        + ". /ic mods lists them, /ic modon <n> re-enables.";
                    DrasaFen.LOGGER.warn(crashNotice);
                }
            }
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("World rules not loaded: {}", e.toString());
        }
        // Runs even when loading failed, so the tick filter and ACTIVE match whatever rules did
        // load.
        refresh();
        Path pendingRule = s.method_27050(class_5218.field_24188)
            .resolve("drasafen/pending-world-mod.txt");
        if (Files.isRegularFile(pendingRule)) {
            try {
                String request = Files.readString(pendingRule).strip();
                Files.delete(pendingRule);
                // A request left in pending-world-mod.txt is consumed once: the file is deleted
                // before create is queued with the server's own command source.
                if (!request.isEmpty()) s.execute(() -> create(s.method_3739(), request));
            } catch (Exception e) {
                DrasaFen.LOGGER.warn("Pending world mod not started: {}", e.toString());
            }
        }
    }

    private static void read(Rule rule, JsonObject j) {
        // title, request, summary, instructions and source are required, and a missing one throws;
        // the other fields fall back to defaults.
        rule.title = j.get("title").getAsString();
        rule.request = j.get("request").getAsString();
        rule.summary = j.get("summary").getAsString();
        rule.instructions = j.get("instructions").getAsString();
        rule.source = j.get("source").getAsString();
        // A missing or JSON-null clientSource both become null, which hasClient treats as no
        // client code.
        rule.clientSource = j.has("clientSource") && !j.get("clientSource").isJsonNull()
            ? j.get("clientSource").getAsString() : null;
        rule.model = j.has("model") ? j.get("model").getAsString() : "";
        ArrayList<GamePatches.Hook> hooks = new ArrayList<>();
        if (j.has("hooks") && j.get("hooks").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("hooks")) {
                JsonObject h = e.getAsJsonObject();
                List<String> params = null;
                if (h.has("parameters") && h.get("parameters").isJsonArray()) {
                    params = new ArrayList<>();
                    for (JsonElement p : h.getAsJsonArray("parameters")) params.add(p.getAsString());
                }
                // Hook parameters stay null when the array is missing, and at defaults to head;
                // serialize writes the same shape back.
                hooks.add(new GamePatches.Hook(h.get("className").getAsString(),
                    h.get("method").getAsString(), params, h.has("at") ? h.get("at").getAsString() : "head"));
            }
        }
        rule.hooks = List.copyOf(hooks);
        // A rule with no enabled field counts as enabled, and one with no created field sorts
        // first.
        rule.enabled = !j.has("enabled") || j.get("enabled").getAsBoolean();
        rule.created = j.has("created") ? j.get("created").getAsLong() : 0;
        rule.error = j.has("error") ? j.get("error").getAsString() : "";
    }

    private static void writeNow(MinecraftServer s, Rule rule) {
        // Writes on the calling thread and only logs a failure; used at shutdown and in the crash
        // check, where the write must finish before going on.
        try {
            Catalog.atomicWrite(directory(s).resolve(rule.id + ".json"), serialize(rule));
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("World rule {} not saved: {}", rule.title, e.toString());
        }
    }

    private static void write(MinecraftServer s, Rule rule) {
        // The text is serialized on the calling thread before the atomic write is handed to
        // inspect, so it shows the rule as it was when write was called.
        String text = serialize(rule);
        Path file = directory(s).resolve(rule.id + ".json");
        GameServices.get(s).inspect(() -> {
            Catalog.atomicWrite(file, text);
            return file;
        });
    }

    private static String serialize(Rule rule) {
        // Records the state text being saved; tick's periodic save compares against it to decide
        // whether a rule has unsaved changes.
        rule.writtenState = rule.state.toString();
        JsonObject j = new JsonObject();
        j.addProperty("id", rule.id);
        j.addProperty("title", rule.title);
        j.addProperty("request", rule.request);
        j.addProperty("summary", rule.summary);
        j.addProperty("instructions", rule.instructions);
        j.addProperty("source", rule.source);
        j.addProperty("clientSource", rule.clientSource);
        j.addProperty("model", rule.model);
        j.addProperty("enabled", rule.enabled);
        j.addProperty("created", rule.created);
        j.addProperty("error", rule.error);
        j.addProperty("state", rule.state.toString());
        JsonArray hooks = new JsonArray();
        for (GamePatches.Hook h : rule.hooks) {
            JsonObject o = new JsonObject();
            o.addProperty("className", h.className());
            o.addProperty("method", h.method());
            // Null parameters are written as an explicit JSON null, which read turns back into
            // null because it is not an array.
            if (h.parameters() != null) {
                JsonArray p = new JsonArray();
                h.parameters().forEach(p::add);
                o.add("parameters", p);
            } else o.add("parameters", com.google.gson.JsonNull.INSTANCE);
            o.addProperty("at", h.at());
            hooks.add(o);
        }
        j.add("hooks", hooks);
        // Pretty-printed, with HTML escaping off, so characters such as < and = in the sources are
        // stored as typed.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(j);
    }

    private static String definition(Rule rule) {
        // The rule_definition message carries the id and the rule's visual Discovery, encoded with
        // DiscoveryCodec.
        JsonObject j = new JsonObject();
        j.addProperty("id", rule.id);
        j.addProperty("discovery", DiscoveryCodec.encode(rule.visual()));
        return j.toString();
    }

    private static void publish(MinecraftServer s, Rule rule) {
        for (class_3222 p : s.method_3760().method_14571()) {
            // Each online player is told to drop a disabled or non-syncing rule; otherwise send
            // gives them its current definition and client hooks.
            if (!rule.enabled || !rule.syncs()) {
                Network.send(p, "rule_remove", rule.id);
                continue;
            }
            send(s, p, rule);
        }
    }

    /** Presentation is available whenever the rule has any client code or client-side patches. */
    private static void send(MinecraftServer s, class_3222 player, Rule rule) {
        // Rules with neither client code nor client hooks send nothing to this player.
        if (!rule.syncs()) return;
        // A rule with client hooks but no client code sends rule_remove, so any presentation left
        // from an earlier version is cleared.
        if (rule.hasClient()) Network.send(player, "rule_definition", definition(rule));
        else Network.send(player, "rule_remove", rule.id);
        // Players outside shipsHooks get the presentation but no client hooks.
        if (!shipsHooks(s, player)) return;
        List<GamePatches.Hook> hooks = rule.clientHooks();
        JsonObject j = new JsonObject();
        j.addProperty("id", rule.id);
        j.addProperty("title", rule.title);
        JsonArray list = new JsonArray();
        for (GamePatches.Hook h : hooks) {
            JsonObject o = new JsonObject();
            o.addProperty("className", h.className());
            o.addProperty("method", h.method());
            if (h.parameters() != null) {
                JsonArray p = new JsonArray();
                h.parameters().forEach(p::add);
                o.add("parameters", p);
            }
            o.addProperty("at", h.at());
            list.add(o);
        }
        j.add("hooks", list);
        // The rule source goes out only when there are client hooks to run it; an empty hook list
        // still sends rule_hooks, which replaces what the client held.
        if (!hooks.isEmpty()) j.addProperty("source", rule.source);
        Network.send(player, "rule_hooks", j.toString());
    }

    private static void tell(class_2168 source, String text) {
        // Sends the text as feedback to the command source only, with no broadcast to operators
        // (false).
        source.method_9226(() -> class_2561.method_43470(text), false);
    }

    /**
     * Ids of rules with a rewrite in flight; it allows only one revise per rule at a time.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /** /ic mod <instructions> — authors a new world mod. */
    public static int create(class_2168 source, String request) {
        // Requests that are blank or over 1000 characters are refused with return value 0 before
        // any authoring starts.
        if (request.isBlank() || request.length() > 1000) {
            tell(source, "Describe the change in up to 1000 characters.");
            return 0;
        }
        MinecraftServer s = source.method_9211();
        tell(source, "Writing world mod: " + request + " …");
        // Gives the author a summary of the existing rules, one line each, with [off] marking
        // disabled ones, or (none) when the list is empty.
        String context = RULES.isEmpty() ? "(none)" : String.join("\n",
            RULES.stream().map(r -> "- " + r.title + (r.enabled ? "" : " [off]") + ": " + r.summary).toList());
        // Authoring finishes off-thread; the result is moved onto the server thread before RULES
        // or files are touched.
        GameServices.get(s).authorRule(request, context, null).whenComplete((authored, error) -> s.execute(() -> {
            if (error != null) { tell(source, "World mod not created: " + reason(error)); return; }
            // The id hashes the request together with a random UUID, so two identical requests
            // still get separate rules and files.
            Rule rule = new Rule(Discovery.hash("rule\n" + request + "\n" + UUID.randomUUID()), new class_2487());
            read(rule, authored);
            rule.created = System.currentTimeMillis();
            rule.enabled = true;
            RULES.add(rule);
            write(s, rule);
            publish(s, rule);
            // The broadcast number is the list size right after adding, which matches the rule's
            // /ic number as long as nothing is removed meanwhile.
            s.method_3760().method_43514(class_2561.method_43470(
                "World mod #" + RULES.size() + " \"" + rule.title + "\" installed: " + rule.summary
                    + (rule.instructions.isBlank() ? "" : " " + rule.instructions)), false);
        }));
        return 1;
    }
    /** /ic modfix <i> <change> — rewrite one rule from its change request, live. */
    public static int revise(class_2168 source, int number, String change) {
        Rule rule = find(source, number);
        if (rule == null) return 0;
        // If another rewrite of this rule is pending, this request is turned away rather than
        // queued.
        if (!PENDING.add(rule.id)) { tell(source, "That world mod is already being rewritten."); return 0; }
        MinecraftServer s = source.method_9211();
        tell(source, "Rewriting world mod \"" + rule.title + "\" …");
        GameServices.get(s).authorRule(change, "(revising one rule)",
            rule.title + "\nSUMMARY: " + rule.summary + "\nORIGINAL REQUEST: " + rule.request
                + "\nCURRENT STATE: " + rule.state
                + "\nCURRENT RULE SOURCE:\n" + rule.source
                + "\nCURRENT CLIENT SOURCE:\n" + (rule.hasClient() ? rule.clientSource : "null"))
            .whenComplete((authored, error) -> s.execute(() -> {
                // The pending mark is cleared first, so a failed or cancelled rewrite does not
                // block the next one.
                PENDING.remove(rule.id);
                if (error != null) { tell(source, "World mod unchanged: " + reason(error)); return; }
                // A rule deleted meanwhile stays deleted.
                if (!RULES.contains(rule)) { tell(source, "World mod unchanged: it was removed."); return; }
                // read overwrites request and created, so both are saved first (created keeps the
                // rule's place in the list) and the change is appended after " | ".
                String request = rule.request;
                long created = rule.created;
                detach(rule);
                read(rule, authored);   // new source and hooks; state is kept
                rule.created = created;
                // A compile still pending is of the old source; tick compiles the new one.
                rule.loading = null;
                rule.request = request + " | " + change;
                rule.enabled = true;
                rule.failedHash = "";
                rule.error = "";
                write(s, rule);
                publish(s, rule);
                tell(source, "World mod \"" + rule.title + "\" updated live: " + rule.summary);
            }));
        return 1;
    }

    public static int list(class_2168 source) {
        // An empty list returns 0; otherwise the return value is the number of rules listed.
        if (RULES.isEmpty()) { tell(source, "No world mods. /ic mod <change to the game> creates one."); return 0; }
        for (int i = 0; i < RULES.size(); i++) {
            Rule r = RULES.get(i);
            // The status is off when disabled, loading when enabled with no behavior yet, and on
            // otherwise.
            tell(source, "#" + (i + 1) + " [" + (r.enabled ? r.behavior == null ? "loading" : "on" : "off")
                + "] " + r.title + ": " + r.summary + (r.error.isBlank() ? "" : " (last error: " + r.error + ")"));
        }
        return RULES.size();
    }

    public static int toggle(class_2168 source, int number, boolean on) {
        // Enabling only sets the flag and clears failedHash; tick then compiles and initialises
        // the rule on a later tick.
        Rule rule = find(source, number);
        if (rule == null) return 0;
        rule.enabled = on;
        rule.failedHash = "";
        // Disabling also clears loadedHash, so re-enabling runs on_init from scratch even when the
        // source is unchanged.
        if (!on) { detach(rule); rule.behavior = null; rule.loadedHash = ""; }
        refresh();
        write(source.method_9211(), rule);
        publish(source.method_9211(), rule);
        tell(source, "World mod \"" + rule.title + "\" " + (on ? "enabled" : "disabled") + ".");
        return 1;
    }

    public static int delete(class_2168 source, int number) {
        // The rule is unpatched and disabled before leaving the list, so an event or patch call
        // already in progress finds it inert.
        Rule rule = find(source, number);
        if (rule == null) return 0;
        rule.enabled = false;
        detach(rule);
        rule.behavior = null;
        // Removing a rule shifts the /ic numbers of all rules after it down by one.
        RULES.remove(rule);
        refresh();
        publish(source.method_9211(), rule);
        Path file = directory(source.method_9211()).resolve(rule.id + ".json");
        Path backup = directory(source.method_9211()).resolve("deleted").resolve(rule.id + ".json");
        // The file is moved into deleted/ instead of being erased, and replaces any earlier backup
        // with the same id.
        GameServices.get(source.method_9211()).inspect(() -> {
            Files.createDirectories(backup.getParent());
            if (Files.exists(file)) Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            return backup;
        });
        tell(source, "World mod \"" + rule.title + "\" removed (backup in drasafen/rules/deleted).");
        return 1;
    }

    private static Rule find(class_2168 source, int number) {
        // Numbers are 1-based positions in RULES; anything outside 1 to size tells the user so and
        // returns null.
        if (number < 1 || number > RULES.size()) {
            tell(source, "No world mod #" + number + ". /ic mods lists them.");
            return null;
        }
        return RULES.get(number - 1);
    }

    private static String reason(Throwable error) {
        // Takes the message of the deepest cause; a null message comes out as the text null.
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return String.valueOf(cause.getMessage());
    }

    private WorldRules() {
    }
}

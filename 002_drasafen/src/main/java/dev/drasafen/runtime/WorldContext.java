/*
 * WorldContext is the per-call handle a world-mod rule handler receives: constructors fix the
 * event, server, world, player, entity, tick and the rule's state, while public fields carry event
 * details in and results (cancelled, returnValue) back out. Its methods forward to WorldRules,
 * BuildQueue and LiveNetwork, passing the stored rule so that subscriptions, visuals and asks are
 * attributed to the rule that owns this context. Contexts from the patch constructor have a null
 * server and world, so methods that use them need a context from the full constructor.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.WorldRules;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Mutable per-invocation handle passed into world-mod rule handlers. */
public final class WorldContext {
    public final String event;
    public final MinecraftServer server;
    public final class_3218 world;
    public final class_3222 player;
    public final class_1297 entity;
    /**
     * Holds the same object as rule.state, not a copy, so a handler's writes here persist on the
     * rule between calls.
     */
    public final class_2487 state;
    public final long tick;
    public final double dt;

    /**
     * Event details that the creator of the context fills in after construction; hand and stack
     * start at fixed defaults rather than null.
     */
    public class_1297 other;
    public class_2338 pos;
    public class_2680 blockState;
    public class_2350 side;
    public class_1268 hand = class_1268.field_5808;
    public class_1799 stack = class_1799.field_8037;
    public class_1282 damageSource;
    public float amount;

    /**
     * Start as empty values so handlers can read them without null checks when an event does not
     * supply them.
     */
    public String action = "";
    public String message = "";
    public class_2487 data = new class_2487();
    public String hook = "";
    public String at = "";
    public Object self;
    public Object[] args = new Object[0];

    public Object returnValue;
    public boolean cancelled;
    private final WorldRules.Rule rule;

    /**
     * Sets both outputs together; the code that invoked the handler reads cancelled and
     * returnValue afterwards.
     */
    public void cancel(Object value) {
        this.cancelled = true;
        this.returnValue = value;
    }

    /**
     * Returns false for patch contexts, whose server is null.
     */
    public boolean serverThread() {
        return this.server != null && this.server.method_18854();
    }

    public WorldContext(WorldRules.Rule rule, String event, MinecraftServer server,
                        class_3218 world, class_3222 player, class_1297 entity, double dt) {
        this.rule = rule;
        this.event = event;
        this.server = server;
        this.world = world;
        this.player = player;
        this.entity = entity;
        this.dt = dt;
        this.state = rule.state;
        // Reading the tick from world means world must not be null here, unlike entity and player.
        this.tick = world.method_8510();
        // pos falls back from entity to player to class_2338.field_10980 when both are null.
        this.pos = entity != null ? entity.method_24515()
                : player != null ? player.method_24515() : class_2338.field_10980;
    }

    /** Patch hook (no world/player). */
    public WorldContext(WorldRules.Rule rule, long tick) {
        this.rule = rule;
        this.event = "on_patch";
        this.server = null;
        this.world = null;
        this.player = null;
        this.entity = null;
        this.dt = 0;
        this.state = rule.state;
        this.tick = tick;
        this.pos = class_2338.field_10980;
    }

    public void subscribe(String entityId) {
        // "*" is passed on as a null type; any other id must parse and be present in the registry,
        // otherwise IllegalArgumentException is thrown.
        if (entityId.equals("*")) { WorldRules.subscribe(rule, null); return; }
        class_2960 id = class_2960.method_12829(entityId);
        if (id == null || !class_7923.field_41177.method_10250(id))
            throw new IllegalArgumentException("Unknown entity type " + entityId);
        WorldRules.subscribe(rule, class_7923.field_41177.method_10223(id));
    }

    public void subscribe(class_1299<?> type) {
        WorldRules.subscribe(rule, type);
    }

    public void unsubscribe(class_1299<?> type) {
        WorldRules.unsubscribe(rule, type);
    }

    public boolean down(class_3222 who, int mask) {
        // Any set bit of the mask counts. With mask 0b101, this is true if either bit is down.
        return (LiveNetwork.input(who) & mask) != 0;
    }

    public void visual(String key, class_2487 payload, class_243 at, int ttl, double radius) {
        WorldRules.visual(rule, world, key, payload, at, ttl, radius);
    }

    public void sound(String id, class_243 at, float volume, float pitch) {
        // Ids containing a colon go to LiveNetwork.vanillaSound; others become a "_sound" visual
        // with ttl 2 and a radius of at least 16, e.g. volume 0.5 gives 16 and volume 2 gives 32.
        if (id.contains(":")) {
            LiveNetwork.vanillaSound(world, id, at, volume, pitch);
        } else {
            class_2487 p = new class_2487();
            p.method_10582("name", id);
            p.method_10548("volume", volume);
            p.method_10548("pitch", pitch);
            WorldRules.visual(rule, world, "_sound", p, at, 2, Math.max(16, 16f * volume));
        }
    }

    public void build(class_2338 at, class_2680 state) {
        BuildQueue.block(world, at, state);
    }

    public void buildTemplate(String template, class_2338 at, class_2470 rotation) {
        BuildQueue.template(world, template, at, rotation);
    }

    /** Run work after queued builds; failures are logged as warnings. */
    public void afterBuild(Runnable action) {
        // Only e.toString() is logged, so the stack trace of a failing action is not recorded.
        BuildQueue.then(action, e -> DrasaFen.LOGGER.warn(
                "World mod afterBuild failed: {}", e.toString()));
    }

    public int buildPending() { return BuildQueue.pending(); }

    public void prepareSite(class_2338 min, class_2338 max, class_2680 ground) {
        BuildQueue.site(world, min, max, ground);
    }

    public boolean ask(String villager, String question, String reference) {
        return WorldRules.ask(rule, villager, question, reference);
    }

    public void broadcast(String text) {
        // Dereferences server directly, so calling this from a patch context throws
        // NullPointerException.
        server.method_3760().method_43514(class_2561.method_43470(text), false);
    }
}

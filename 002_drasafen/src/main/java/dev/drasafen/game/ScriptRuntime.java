/*
 * Connects discovery programs to game events on item stacks, robot entities, discovery blocks and
 * script bodies, and sends each event either to JavaRuntime (programs with apiVersion 2) or to a
 * Lua sandbox run. Both paths read and write a per-object state compound: items keep it under
 * "ic_script" in the stack's custom data, while robots, blocks and bodies hold it in a scriptState
 * field. For Lua, a short-lived Event object builds the context table and the table of game
 * functions for one call. Every Lua-facing function shares one call budget, checks its numeric and
 * ID arguments, and limits what it may touch to the actor's reach and edit rights.
 */
package dev.drasafen.game;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.LuaSandbox;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3922;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4770;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Static entry points only; the private constructor blocks instances.
 */
public final class ScriptRuntime {
    /** Reads the script state kept in the item stack's custom data. */
    public static class_2487 state(class_1799 stack) {
        // Callers mutate the returned compound and persist it only through the two-argument state
        // overload.
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461().method_10562("ic_script");
    }
    /**
     * Starts from the stack's existing custom-data tag so that other keys survive, replaces only
     * the "ic_script" entry with a copy of the given state, then stores the rebuilt component back
     * on the stack.
     */
    public static void state(class_1799 stack, class_2487 state) {
        var tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        tag.method_10566("ic_script", state.method_10553());
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
    }

    /**
     * Returns false without running anything while DreamTrials is active for the player or when no
     * live program resolves for the stack. A snapshot of the state is compared afterwards, so the
     * stack is written back only when the behavior changed something.
     */
    public static boolean item(String event, class_1799 stack, class_3222 player, class_1309 hit, double dt) {
        if (DreamTrials.active(player)) return false;
        var d = LivePrograms.item(stack, player.method_51469()); if (d == null || d.program() == null) return false;
        var state = state(stack);
        var before = state.method_10553();
        boolean handled = d.program().apiVersion() == 2 ? JavaRuntime.invoke(stack,
                new BehaviorContext(event, d, player.method_51469(), player, state, stack, null, null, null, hit, player.method_19538(), dt))
                : new Event(d, event, player, player.method_19538(), state, null, null, hit, dt).run();
        if (!state.equals(before)) state(stack, state);
        return handled;
    }
    /**
     * Convenience overload that adds no extra context details.
     */
    public static boolean entity(String event, RobotEntity entity, class_3222 player) { return entity(event, entity, player, c -> {}); }
    /**
     * The details consumer only runs on the apiVersion 2 path. The Lua path also needs a non-null
     * player, because Event takes its world from the actor.
     */
    public static boolean entity(String event, RobotEntity entity, class_3222 player, Consumer<BehaviorContext> details) {
        var d = entity.discovery();
        if (d != null && d.program() != null && d.program().apiVersion() == 2) {
            var context = entityContext(event, entity, player); details.accept(context);
            return JavaRuntime.invoke(entity, context);
        }
        return d != null && d.program() != null && player != null && new Event(d, event, player, entity.method_19538(), entity.scriptState, entity, null, null, 0.05).run();
    }
    /**
     * The block's method_5431 hook runs after either path, whatever the handled result. The Lua
     * path passes dt 0.2 and needs a player; without one it returns false.
     */
    public static boolean block(String event, DiscoveryBlock.Data block, class_3222 player) {
        if (block.discovery.program().apiVersion() == 2) { boolean handled = JavaRuntime.invoke(block, blockContext(event, block, player)); block.method_5431(); return handled; }
        if (player == null) return false;
        boolean handled = new Event(block.discovery, event, player, class_243.method_24953(block.method_11016()), block.scriptState, null, block, null, 0.2).run();
        block.method_5431(); return handled;
    }
    /**
     * Unlike the other entry points, this does not check for a missing program or actor before
     * dispatching.
     */
    public static void body(String event, ScriptBodyEntity body, class_3222 player, class_1309 hit) {
        if (body.discovery().program().apiVersion() == 2) {
            JavaRuntime.invoke(body, new BehaviorContext(event, body.discovery(), (class_3218) body.method_37908(), player,
                    body.scriptState, body.method_7495(), null, null, body, hit, body.method_19538(), 0.05)); return;
        }
        // The body is assigned after construction because the Event constructor has no body
        // parameter; context() then adds the velocity and collision fields.
        var c = new Event(body.discovery(), event, player, body.method_19538(), body.scriptState, null, null, hit, 0.05);
        c.body = body; c.run();
    }
    /**
     * Builds a context with class_1799.field_8037 in the stack slot and the robot in the entity
     * slot, positioned at the robot.
     */
    public static BehaviorContext entityContext(String event, RobotEntity entity, class_3222 player) {
        return new BehaviorContext(event, entity.discovery(), (class_3218) entity.method_37908(), player, entity.scriptState,
                class_1799.field_8037, entity, null, null, null, entity.method_19538(), 0.05);
    }
    /**
     * Positioned at the centre of the block's position, with dt 0.05.
     */
    public static BehaviorContext blockContext(String event, DiscoveryBlock.Data block, class_3222 player) {
        return new BehaviorContext(event, block.discovery, (class_3218) block.method_10997(), player, block.scriptState, class_1799.field_8037,
                null, block, null, null, class_243.method_24953(block.method_11016()), 0.05);
    }
    /** Invokes item behavior whose callback details aren't represented by the classic Event object. */
    public static boolean itemEvent(String event, class_1799 stack, class_3222 player, Consumer<BehaviorContext> details) {
        if (DreamTrials.active(player)) return false;
        var d = LivePrograms.item(stack, player.method_51469()); if (d == null || d.program() == null || d.program().apiVersion() != 2) return false;
        var state = state(stack); var before = state.method_10553();
        var context = new BehaviorContext(event, d, player.method_51469(), player, state, stack, null, null, null, null, player.method_19538(), 0.05);
        details.accept(context); boolean handled = JavaRuntime.invoke(stack, context);
        if (!state.equals(before)) state(stack, state); return handled;
    }

    /**
     * Holds one Lua event call. calls counts game-function uses across the whole call, created
     * limits body spawns, and nearby maps entity ids listed by nearby() so that target() can
     * resolve them later in the same call.
     */
    private static final class Event {
        final Discovery d; final String event; final class_3222 actor; final class_3218 world; final class_243 origin;
        final class_2487 state; final RobotEntity entity; final DiscoveryBlock.Data block; final class_1309 hit; final double dt;
        int calls, created; ScriptBodyEntity body; final Map<Integer, class_1309> nearby = new HashMap<>();
        Event(Discovery d, String event, class_3222 actor, class_243 origin, class_2487 state, RobotEntity entity, DiscoveryBlock.Data block, class_1309 hit, double dt) {
            // The world is cast from the actor's world, so every caller must supply a non-null
            // actor.
            this.d = d; this.event = event; this.actor = actor; this.world = (class_3218) actor.method_37908(); this.origin = origin; this.state = state; this.entity = entity; this.block = block; this.hit = hit; this.dt = dt;
        }
        /**
         * A stored _ic_error key disables the script for this state until that key is removed. Any
         * RuntimeException, including LuaError from the budget and argument checks below, is
         * recorded as that key, brakes a robot, tells the actor and is logged. For example, a
         * 300-character message is kept as its first 220 characters.
         */
        boolean run() {
            if (state.method_10545("_ic_error")) return false;
            try { return LuaSandbox.invoke(d.program(), event, api(), context()); }
            catch (RuntimeException e) {
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 220) reason = reason.substring(0, 220);
                state.method_10582("_ic_error", reason); if (entity != null) entity.brake();
                NativeApi.message(actor, class_2561.method_43470(d.readableName() + ": behavior stopped (" + reason + "). /ic script on the original item shows its source."), false);
                DrasaFen.LOGGER.warn("Discovery script {} {} stopped: {}", d.id(), event, reason); return false;
            }
        }
        LuaTable context() {
            LuaTable c = new LuaTable(); c.set("dt", LuaValue.valueOf(dt)); c.set("tick", LuaValue.valueOf(world.method_8510()));
            c.set("x", LuaValue.valueOf(origin.field_1352)); c.set("y", LuaValue.valueOf(origin.field_1351)); c.set("z", LuaValue.valueOf(origin.field_1350));
            c.set("sneak", LuaValue.valueOf(actor.method_5715())); class_243 look = actor.method_5720();
            c.set("lookx", LuaValue.valueOf(look.field_1352)); c.set("looky", LuaValue.valueOf(look.field_1351)); c.set("lookz", LuaValue.valueOf(look.field_1350));
            if (body != null) {
                // With a recorded contact the stored incoming vector is reported; otherwise the
                // body's current motion is reported, scaled by 20.
                class_243 v = body.contact != null ? body.incoming : body.method_18798().method_1021(20); c.set("age", LuaValue.valueOf(body.field_6012));
                c.set("vx", LuaValue.valueOf(v.field_1352)); c.set("vy", LuaValue.valueOf(v.field_1351)); c.set("vz", LuaValue.valueOf(v.field_1350));
                c.set("collision", LuaValue.valueOf(body.contact == null ? "none" : body.contact.method_17783()==class_239.class_240.field_1332 ? "block" : "entity"));
                c.set("nx", LuaValue.valueOf(body.normal.field_1352)); c.set("ny", LuaValue.valueOf(body.normal.field_1351)); c.set("nz", LuaValue.valueOf(body.normal.field_1350));
            }
            boolean riding = entity != null && actor.method_5854() == entity; c.set("riding", LuaValue.valueOf(riding));
            // Ride input counts only while the actor is riding this robot and the last input is at
            // most 10 ticks old; for example, input at tick 100 still applies at tick 110 and is
            // zeroed at tick 111.
            boolean fresh = riding && world.method_8510() - entity.inputAt <= 10;
            c.set("forward", LuaValue.valueOf(fresh ? entity.inputForward : 0)); c.set("strafe", LuaValue.valueOf(fresh ? entity.inputStrafe : 0));
            c.set("primary", LuaValue.valueOf(fresh && entity.inputPrimary)); c.set("secondary", LuaValue.valueOf(fresh && entity.inputSecondary)); c.set("jump", LuaValue.valueOf(fresh && entity.inputJump)); return c;
        }
        /**
         * Wraps every API function with a shared counter. The 33rd call in one event throws, and
         * run() turns that into a stopped script.
         */
        void function(LuaTable api, String name, Function<Varargs, LuaValue> fn) {
            api.set(name, new VarArgFunction() { public Varargs invoke(Varargs args) {
                if (++calls > 32) throw new LuaError("Too many game operations in one event");
                return fn.apply(args); }});
        }
        LuaTable api() {
            LuaTable api = new LuaTable();
            // Byte tags are checked before the numeric case, so they come back as booleans.
            // Missing keys and other tag types return the caller's second argument as the default.
            function(api, "get", a -> { String k = key(a); class_2520 v = state.method_10580(k); return v instanceof class_2519 s ? LuaValue.valueOf(s.method_10714())
                    : v instanceof class_2481 b ? LuaValue.valueOf(b.method_10698() != 0) : v instanceof class_2514 n ? LuaValue.valueOf(n.method_10697()) : a.arg(2); });
            // Replacing an existing key is always allowed, but a new key is refused once 32
            // non-"_ic_" keys exist. Numbers must lie within ±1e12 and strings may have at most
            // 120 characters; nil, tables and longer strings throw.
            function(api, "set", a -> { String k = key(a); if (!state.method_10545(k) && state.method_10541().stream().filter(k2 -> !k2.startsWith("_ic_")).count() >= 32) throw new LuaError("State has 32 keys");
                LuaValue v = a.arg(2); if (v.isboolean()) state.method_10556(k, v.toboolean()); else if (v.type()==LuaValue.TNUMBER) state.method_10549(k, ScriptRuntime.number(v, -1e12, 1e12));
                else if (v.type()==LuaValue.TSTRING && v.tojstring().length()<=120) state.method_10582(k, v.tojstring()); else throw new LuaError("State values must be small primitives"); return LuaValue.NIL; });
            // Returns true only for a robot during on_interact, when both riding-state checks pass
            // and the mount call itself succeeds.
            function(api, "mount", a -> LuaValue.valueOf(entity != null && event.equals("on_interact") && !entity.method_5782() && !actor.method_5765() && actor.method_5804(entity)));
            // Ignored outside on_tick or without a robot; the speed must lie in -12..12 and the
            // turn in -180..180, or the call throws.
            function(api, "drive", a -> { if (entity != null && event.equals("on_tick")) entity.drive(ScriptRuntime.number(a.arg1(), -12, 12), ScriptRuntime.number(a.arg(2), -180, 180)); return LuaValue.NIL; });
            // Scans a cube of side 2r+1 around the origin block, skipping unloaded positions; r=4
            // checks 729 positions, and the scan stops at the first water found.
            function(api, "nearby_water", a -> { int r = (int) ScriptRuntime.number(a.arg1(), 0, 4); class_2338 center = class_2338.method_49638(origin);
                for (class_2338 p : class_2338.method_10097(center.method_10069(-r,-r,-r), center.method_10069(r,r,r))) if (world.method_22340(p) && world.method_8316(p).method_15767(class_3486.field_15517)) return LuaValue.TRUE;
                return LuaValue.FALSE; });
            function(api, "held_item", a -> LuaValue.valueOf(class_7923.field_41178.method_10221(actor.method_6047().method_7909()).toString()));
            // Fails on the empty item or a mismatch with the held stack. Players who pass
            // method_7337 keep their item and get no remainder; everyone else loses one held item
            // and receives one remainder item, unless the remainder is the empty item.
            function(api, "exchange_item", a -> { var expected = item(a.arg1()); var remainder = item(a.arg(2)); var held = actor.method_6047();
                if (expected == class_1802.field_8162 || !held.method_31574(expected)) return LuaValue.FALSE; if (!actor.method_7337()) { held.method_7934(1); if (remainder != class_1802.field_8162) actor.method_31548().method_7398(new class_1799(remainder)); } return LuaValue.TRUE; });
            // Reports the ray's block position even on a miss; hit is true only for a block hit,
            // and the block ID is read only where the position is loaded.
            function(api, "raycast", a -> { class_3965 ray = ray(ScriptRuntime.number(a.arg1(), 0, 16)); class_2338 p = ray.method_17777(); LuaTable out = new LuaTable();
                out.set("x", LuaValue.valueOf(p.method_10263())); out.set("y", LuaValue.valueOf(p.method_10264())); out.set("z", LuaValue.valueOf(p.method_10260()));
                out.set("hit", LuaValue.valueOf(ray.method_17783()==class_239.class_240.field_1332)); out.set("block", LuaValue.valueOf(world.method_22340(p)
                    ? class_7923.field_41175.method_10221(world.method_8320(p).method_26204()).toString() : "minecraft:air")); return out; });
            function(api, "beam", a -> { class_2960 id = ScriptRuntime.id(a.arg1());
                if (!(class_7923.field_41180.method_10223(id) instanceof class_2400 particle))
                    throw new LuaError("Particle needs a simple vanilla ID");
                class_243 start = actor.method_33571(), end = ray(ScriptRuntime.number(a.arg(2), 0, 16)).method_17784(), delta = end.method_1020(start);
                // Particle count is the beam length times 3, kept within 1..32. A 5-block beam
                // gives 15 points at fractions 1/15 through 15/15, so the first point is not at
                // the eye.
                int n = Math.min(32, Math.max(1, (int)(delta.method_1033()*3))); for (int i=1; i<=n; i++) { class_243 p = start.method_1019(delta.method_1021(i/(double)n)); world.method_14199(particle,p.field_1352,p.field_1351,p.field_1350,1,.025,.025,.025,.01); } return LuaValue.NIL; });
            // A target centre more than 20 blocks from the origin (squared distance over 400)
            // returns 0. The radius is 0 or 1, and every cleared block or entity must pass
            // editable().
            function(api, "extinguish", a -> { class_2338 p = new class_2338((int) ScriptRuntime.number(a.arg1(), -30_000_000, 30_000_000), (int) ScriptRuntime.number(a.arg(2), -2048, 2048), (int) ScriptRuntime.number(a.arg(3), -30_000_000, 30_000_000));
                int r = (int) ScriptRuntime.number(a.arg(4), 0, 1), count = 0; if (class_243.method_24953(p).method_1025(origin) > 400) return LuaValue.ZERO;
                for (class_2338 at : class_2338.method_10097(p.method_10069(-r,-r,-r), p.method_10069(r,r,r))) if (editable(at)) {
                    class_2680 state = world.method_8320(at);
                    if (state.method_26204() instanceof class_4770) { world.method_8650(at,false); count++; continue; }
                    // For class_3922 blocks, only those whose field_17352 property is true are
                    // switched off, after the method_29288 call.
                    if (state.method_26204() instanceof class_3922 && state.method_11654(class_3922.field_17352)) { class_3922.method_29288(actor,world,at,state); world.method_8652(at,state.method_11657(class_3922.field_17352,false),3); count++; }
                }
                // At most 16 matching living entities are extinguished, each at an editable
                // position.
                for (class_1309 living : world.method_8390(class_1309.class,new class_238(p).method_1014(r), class_1297::method_5809).stream().limit(16).toList()) if (editable(living.method_24515())) { living.method_5646(); count++; }
                return LuaValue.valueOf(count); });
            // Offsets are limited to -8..8 on each axis from the origin block.
            function(api, "block", a -> { class_2338 p = class_2338.method_49638(origin).method_10069((int) ScriptRuntime.number(a.arg1(), -8, 8),
                    (int) ScriptRuntime.number(a.arg(2), -8, 8),
                    (int) ScriptRuntime.number(a.arg(3), -8, 8));
                return LuaValue.valueOf(world.method_22340(p) ? class_7923.field_41175.method_10221(world.method_8320(p).method_26204()).toString() : "minecraft:air"); });
            // Returns 0 during a body's own event, on a second call within one event, or when the
            // actor already owns 24 bodies within 128 blocks. Otherwise it returns the spawned
            // entity's id: item events spawn just below the eye, robots and blocks half a block
            // above the origin.
            function(api, "create_body", a -> { if (body != null || created++ >= 1) return LuaValue.ZERO;
                class_243 velocity = new class_243(ScriptRuntime.number(a.arg1(),-40,40),ScriptRuntime.number(a.arg(2),-40,40),ScriptRuntime.number(a.arg(3),-40,40));
                if (world.method_8390(ScriptBodyEntity.class,actor.method_5829().method_1014(128),e -> e.method_24921()==actor).size() >= 24) return LuaValue.ZERO;
                var next = DrasaFen.SCRIPT_BODY.method_5883(world); if (next == null) return LuaValue.ZERO;
                next.configure(d, actor, state); next.method_33574(entity == null && block == null ? actor.method_33571().method_1031(0,-.1,0) : origin.method_1031(0,.5,0)); next.velocity(velocity);
                return world.method_8649(next) ? LuaValue.valueOf(next.method_5628()) : LuaValue.ZERO; });
            // Targets that bodyTarget cannot resolve are silently ignored.
            function(api, "velocity", a -> { var b = bodyTarget(a.arg1()); if (b != null) b.velocity(new class_243(ScriptRuntime.number(a.arg(2),-40,40),ScriptRuntime.number(a.arg(3),-40,40),ScriptRuntime.number(a.arg(4),-40,40))); return LuaValue.NIL; });
            function(api, "remove", a -> { var b = bodyTarget(a.arg1()); if (b != null) b.method_31472(); return LuaValue.NIL; });
            // Lists up to the 12 closest living, non-spectator entities within a radius of 0..8,
            // sorted by distance. It records each one in nearby so that heal, damage and effect
            // accept its numeric target.
            function(api, "nearby", a -> { double radius = ScriptRuntime.number(a.arg1(), 0, 8); LuaTable list = new LuaTable(); int i = 1;
                for (class_1309 living : world.method_8390(class_1309.class, new class_238(origin, origin).method_1014(radius), e -> e.method_5805() && !e.method_7325() && e.method_5707(origin) <= radius*radius).stream().sorted(Comparator.comparingDouble(e -> e.method_5707(origin))).limit(12).toList()) {
                    nearby.put(living.method_5628(), living); LuaTable entry = new LuaTable(); entry.set("target", LuaValue.valueOf(living.method_5628())); entry.set("user", LuaValue.valueOf(living == actor)); entry.set("x", LuaValue.valueOf(living.method_23317())); entry.set("y", LuaValue.valueOf(living.method_23318())); entry.set("z", LuaValue.valueOf(living.method_23321())); entry.set("health", LuaValue.valueOf(living.method_6032())); list.set(i++, entry); } return list; });
            // Simple particle types are used as they are. Other types are parsed from JSON with a
            // colour, which defaults to the discovery art's color(1) and always has full alpha; if
            // the parse fails, a LuaError is thrown.
            function(api, "particles", a -> { class_2960 particleId = ScriptRuntime.id(a.arg1()); if (!class_7923.field_41180.method_10250(particleId)) throw new LuaError("Unknown particle");
                class_2394 particle; var type = class_7923.field_41180.method_10223(particleId);
                if (type instanceof class_2400 simple) particle = simple;
                else { JsonObject options = new JsonObject(); options.addProperty("type",particleId.toString());
                    int rgb = a.arg(4).isnil() ? d.art().color(1) : (int)ScriptRuntime.number(a.arg(4),0,0xFFFFFF); options.addProperty("color",0xFF000000 | rgb);
                    particle = class_2398.field_25125.parse(JsonOps.INSTANCE,options).result().orElseThrow(() -> new LuaError("Particle requires unsupported parameters")); }
                // Count must lie in 1..64 and spread in 0..8; particles are emitted 0.1 above the
                // origin.
                int count = (int) ScriptRuntime.number(a.arg(2),1,64); double spread = ScriptRuntime.number(a.arg(3),0,8);
                world.method_14199(particle, origin.field_1352, origin.field_1351 + .1, origin.field_1350, count, spread, spread, spread, 0); return LuaValue.NIL; });
            function(api, "heal", a -> { class_1309 e = target(a.arg1()); if (e != null) e.method_6025((float) ScriptRuntime.number(a.arg(2),0,20)); return LuaValue.NIL; });
            function(api, "damage", a -> { class_1309 e = target(a.arg1());
                // Other players can be damaged only when the actor's method_7256 check against
                // them passes; non-players and the actor themself are not checked.
                if (e != null && (!(e instanceof class_3222 other) || other == actor || actor.method_7256(other))) e.method_5643(world.method_48963().method_48802(actor), (float) ScriptRuntime.number(a.arg(2),0,20));
                return LuaValue.NIL; });
            function(api, "effect", a -> { class_1309 e = target(a.arg1());
                class_6880<class_1291> effect = class_7923.field_41174.method_55841(ScriptRuntime.id(a.arg(2))).orElseThrow(() -> new LuaError("Unknown status effect"));
                // Effects that pass method_5573 skip the player check. The duration is given in
                // seconds (0.05..60) and becomes 1..1200 ticks; the amplifier must lie in 0..3.
                if (e != null && (effect.comp_349().method_5573() || !(e instanceof class_3222 other) || other == actor || actor.method_7256(other)))
                    e.method_37222(new class_1293(effect,(int)(20*ScriptRuntime.number(a.arg(3),.05,60)),(int)ScriptRuntime.number(a.arg(4),0,3)), actor);
                return LuaValue.NIL; });
            function(api, "extinguish_entity", a -> { class_1309 e = target(a.arg1()); if (e != null) e.method_5646(); return LuaValue.NIL; });
            // Only works for block events. It also sets SWITCHED and notifies neighbours, and only
            // when the powered value actually changes; a non-boolean argument throws.
            function(api, "power", a -> { if (block != null && editable(block.method_11016())) { class_2680 state = block.method_11010(); boolean powered=a.arg1().checkboolean();
                if (state.method_11654(DiscoveryBlock.POWERED)!=powered) { world.method_8652(block.method_11016(), state.method_11657(DiscoveryBlock.POWERED,powered).method_11657(DiscoveryBlock.SWITCHED,true),3); world.method_8452(block.method_11016(),state.method_26204()); } }
                return LuaValue.NIL; });
            // The light level must lie in 0..12, and the block state is written only when the
            // level changes.
            function(api, "light", a -> { if (block != null && editable(block.method_11016())) { int light=(int)ScriptRuntime.number(a.arg1(),0,12); class_2680 state=block.method_11010();
                if (state.method_11654(DiscoveryBlock.LIGHT)!=light) world.method_8652(block.method_11016(), state.method_11657(DiscoveryBlock.LIGHT,light),3); }
                return LuaValue.NIL; });
            // Only registered vanilla sounds are allowed; the volume must lie in 0..1 and the
            // pitch in 0.5..2.
            function(api, "sound", a -> { class_2960 id = ScriptRuntime.id(a.arg1()); if (!class_7923.field_41172.method_10250(id)) throw new LuaError("Unknown sound");
                world.method_8396(null, class_2338.method_49638(origin), class_7923.field_41172.method_10223(id), class_3419.field_15248, (float)ScriptRuntime.number(a.arg(2),0,1), (float)ScriptRuntime.number(a.arg(3),.5,2)); return LuaValue.NIL; });
            // Text over 120 characters throws. Robots show it only while ridden or during
            // on_interact, and the _ic_hud tick stamp limits messages to one per 10 ticks.
            function(api, "hud", a -> { String text = a.arg1().checkjstring(); if (text.length() > 120) throw new LuaError("HUD text too long");
                if ((entity == null || actor.method_5854() == entity || event.equals("on_interact")) && world.method_8510() - Compat.getLong(state, "_ic_hud", 0) >= 10) { NativeApi.message(actor, class_2561.method_43470(text), true); state.method_10544("_ic_hud", world.method_8510()); }
                return LuaValue.NIL; });
            return api;
        }
        /**
         * Keys must be non-blank, at most 32 characters, and must not use the reserved "_ic_"
         * prefix.
         */
        String key(Varargs a) { String k = a.arg1().checkjstring(); if (k.isBlank() || k.length()>32 || k.startsWith("_ic_")) throw new LuaError("Invalid state key"); return k; }
        /**
         * The position must be loaded, inside the world border, allowed for the actor by
         * method_8505, and the actor must pass method_7294.
         */
        boolean editable(class_2338 p) { return world.method_22340(p) && world.method_8621().method_11952(p) && world.method_8505(actor,p) && actor.method_7294(); }
        /**
         * Casts from the actor's eyes along the look direction for the given distance, with the
         * actor itself as the ray's source entity.
         */
        class_3965 ray(double distance) { class_243 start=actor.method_33571(); return world.method_17742(new class_3959(start,start.method_1019(actor.method_5720().method_1021(distance)),class_3959.class_3960.field_17558,class_3959.class_242.field_1348,actor)); }
        /**
         * "self" returns the current body, which is null outside body events. Numeric ids resolve
         * only to bodies owned by this actor and discovery and within 64 blocks (squared distance
         * under 4096).
         */
        ScriptBodyEntity bodyTarget(LuaValue value) { if (value.type()==LuaValue.TSTRING && value.tojstring().equals("self")) return body;
            class_1297 e=world.method_8469(value.checkint()); return e instanceof ScriptBodyEntity b && b.ownedBy(actor,d.id()) && b.method_5858(actor)<4096 ? b : null; }
        /**
         * Numeric targets come only from this event's nearby() results. A target must be alive, in
         * this world, within 10 blocks of the origin unless it is the actor, and at an editable
         * position.
         */
        class_1309 target(LuaValue value) { class_1309 candidate = value.type()==LuaValue.TNUMBER ? nearby.get(value.checkint()) : switch (value.checkjstring()) {case "user" -> actor; case "hit" -> hit; default -> throw new LuaError("Unknown target");};
            return candidate != null && candidate.method_5805() && candidate.method_37908()==world && (candidate == actor || candidate.method_5707(origin)<100) && editable(candidate.method_24515()) ? candidate : null; }
    }

    /**
     * Out-of-range or non-finite values throw rather than being clamped; checkdouble rejects
     * arguments that are not numbers.
     */
    private static double number(LuaValue value, double min, double max) { double n = value.checkdouble(); if (!Double.isFinite(n) || n < min || n > max) throw new LuaError("API number outside allowed range"); return n; }
    /**
     * Rejects IDs that fail to parse and any namespace other than "minecraft".
     */
    private static class_2960 id(LuaValue value) { class_2960 id = class_2960.method_12829(value.checkjstring()); if (id == null || !id.method_12836().equals("minecraft")) throw new LuaError("Use a vanilla registry ID"); return id; }
    /**
     * Accepts only vanilla IDs that exist in the item registry.
     */
    private static class_1792 item(LuaValue value) { class_2960 id = id(value); if (!class_7923.field_41178.method_10250(id)) throw new LuaError("Unknown item"); return class_7923.field_41178.method_10223(id); }
    private ScriptRuntime() {}
}

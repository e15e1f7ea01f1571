/*
 * Turns two kinds of client packets into script events after checks on the server, and sends
 * visual events and host state from the server to nearby clients. Input packets update a record of
 * buttons and tick for each player. Only a changed value fires on_input for the held stacks, the
 * armor, a ridden RobotEntity and WorldRules. Action packets are limited to one per player per
 * world tick, then routed by target prefix to an item, entity, rule or block handler. init must
 * run before any payload arrives, because it registers both codecs and receivers.
 */
package dev.drasafen.game;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.JavaRuntime;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Live input and quick actions with server-side validation. */
public final class LiveNetwork {
    /**
     * CODEC writes and reads only the buttons field; the receiver keeps the low seven bits, so
     * larger values are masked rather than rejected.
     */
    public record Input(int buttons) implements class_8710 {
        public static final class_8710.class_9154<Input> ID =
            new class_8710.class_9154<>(DrasaFen.id("live_input"));
        public static final class_9139<class_9129, Input> CODEC =
            class_8710.method_56484((p, b) -> b.method_10804(p.buttons), b -> new Input(b.method_10816()));

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Both CODEC lambdas handle the five strings in declaration order with the same limits (80,
     * 64, 36, 48, 4096); changing one side without the other would shift the fields on decode.
     */
    public record Action(String target, String id, String instance, String action, String data) implements class_8710 {
        public static final class_8710.class_9154<Action> ID = new class_8710.class_9154<>(
            DrasaFen.id("live_action"));
        public static final class_9139<class_9129, Action> CODEC =
            class_8710.method_56484((p, b) -> { b.method_10788(p.target, 80); b.method_10788(p.id, 64); b.method_10788(p.instance, 36); b.method_10788(p.action, 48); b.method_10788(p.data, 4096); },
                b -> new Action(b.method_10800(80), b.method_10800(64), b.method_10800(36), b.method_10800(48), b.method_10800(4096)));

        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * The last button value and the world tick it arrived at, which input uses to expire stale
     * presses.
     */
    private record Buttons(int value, long tick) {}
    private static final Map<UUID, Buttons> INPUTS = new HashMap<>();
    /**
     * Last world tick at which each player's action passed the throttle in dispatch.
     */
    private static final Map<UUID, Long> ACTION_TICK = new HashMap<>();

    /**
     * After this, the next input packet counts as a change and fires events, and the next action
     * is accepted even within the same tick.
     */
    public static void resetInput(class_3222 player) { INPUTS.remove(player.method_5667()); ACTION_TICK.remove(player.method_5667()); }

    /** Most recent buttons sent by the player; zero when none arrived in the last ten ticks. */
    public static int input(class_3222 player) {
        if (player == null) return 0;
        Buttons b = INPUTS.get(player.method_5667());
        // Example: a record stored at tick 100 is returned through tick 110 and reads as zero from
        // tick 111, since 111 - 100 > 10.
        return b == null || player.method_37908().method_8510() - b.tick > 10 ? 0 : b.value;
    }

    /** Visual definition versions already sent to each player. */
    private static final Map<UUID, Set<String>> DEFINITIONS = new HashMap<>();

    public static void init() {
        PayloadTypeRegistry.playC2S().register(Input.ID, Input.CODEC);
        PayloadTypeRegistry.playC2S().register(Action.ID, Action.CODEC);
        // The body runs through server().execute, so map updates and script events happen on the
        // server thread; players in a DreamTrials session are ignored.
        ServerPlayNetworking.registerGlobalReceiver(Input.ID, (payload, context) -> context.server().execute(() -> {
            class_3222 p = context.player();
            if (DreamTrials.active(p)) return;
            int value = payload.buttons & 127;
            // put returns the previous record, so one call both refreshes the tick and yields the
            // old value for the change test.
            Buttons old = INPUTS.put(p.method_5667(), new Buttons(value, p.method_37908().method_8510()));
            // Repeating the same buttons only refreshes the timestamp without rerunning scripts;
            // the first packet after a reset or disconnect always fires.
            if (old == null || old.value != value) {
                ScriptRuntime.itemEvent("on_input", p.method_6047(), p, c -> {});
                // Only the off-hand context sets hand to field_5810; the main-hand and armor calls
                // leave whatever itemEvent sets.
                ScriptRuntime.itemEvent("on_input", p.method_6079(), p, c -> c.hand = class_1268.field_5810);
                for (class_1304 slot : LiveItemHosts.ARMOR) {
                    ScriptRuntime.itemEvent("on_input", p.method_6118(slot), p, c -> {});
                }
                class_1297 vehicle = p.method_5854();
                // A vehicle gets the event only when it is a RobotEntity with Java behavior.
                if (vehicle instanceof RobotEntity mob && mob.javaBehavior()) ScriptRuntime.entity("on_input", mob, p);
                WorldRules.input(p);
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(Action.ID, (payload, context) -> context.server().execute(() -> dispatch(context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Disconnect clears all three per-player maps, including the record of sent visual
            // definitions.
            UUID id = handler.field_14140.method_5667(); INPUTS.remove(id); ACTION_TICK.remove(id); DEFINITIONS.remove(id);
        });
    }

    /**
     * Checks run in order: trial state, throttle, id and action format, data parse, then target
     * lookup; any failure returns silently and sends nothing back.
     */
    private static void dispatch(class_3222 player, Action payload) {
        if (DreamTrials.active(player)) return;
        long now = player.method_37908().method_8510();
        // The tick is recorded before the format checks, so even a malformed action uses up the
        // player's single action for that tick.
        if (ACTION_TICK.getOrDefault(player.method_5667(), -1L) == now) return;
        ACTION_TICK.put(player.method_5667(), now);
        // id must be exactly 64 lowercase hex characters and action 1 to 48 characters from the
        // listed set.
        if (!payload.id.matches("[a-f0-9]{64}") || !payload.action.matches("[a-zA-Z0-9_.:-]{1,48}")) return;
        try {
            // An IllegalArgumentException or CommandSyntaxException from here or from the number
            // parsing below ends dispatch through the empty catch at the end.
            class_2487 data = class_2522.method_10718(payload.data);
            Consumer<BehaviorContext> details = c -> { c.action = payload.action; c.data = data; };
            // Hand and armor handles are tried first; the prefixed entity, rule and block forms
            // are checked only when resolve returns null.
            class_1799 stack = LiveItemHosts.resolve(player, payload.target);
            if (stack != null) {
                var d = Stacks.definition(stack);
                // The stack must still carry the definition id and instance named in the packet,
                // so a packet naming a stack that has since changed is dropped.
                if (d == null || !d.id().equals(payload.id) || !Stacks.instance(stack).equals(payload.instance)) return;
                ScriptRuntime.itemEvent("on_action", stack, player, c -> {
                    details.accept(c);
                    // Every handle except "main", including the armor handles, gets field_5810.
                    c.hand = payload.target.equals("main")
                        ? class_1268.field_5808 : class_1268.field_5810;
                });
            } else if (payload.target.startsWith("e:")) {
                // The text after e: must be a decimal int; a NumberFormatException is an
                // IllegalArgumentException and lands in the catch.
                class_1297 entity = player.method_37908().method_8469(Integer.parseInt(payload.target.substring(2)));
                // The entity must be a RobotEntity with Java behavior, within the method_5858
                // limit of 64, owned or ridden by the player, and of the named discovery.
                if (!(entity instanceof RobotEntity mob) || !mob.javaBehavior()
                    || player.method_5858(mob) > 64 || !(mob.ownedBy(player) || player.method_5854() == mob)
                    || !mob.discovery().id().equals(payload.id)) return;
                ScriptRuntime.entity("on_action", mob, player, details);
            } else if (payload.target.startsWith("r:")) {
                // "r:" plus a 64-character id gives 66 characters, and the suffix must equal payload.id.
                if (payload.target.length() != 66 || !payload.target.substring(2).equals(payload.id)) return;
                // WorldRules receives payload.id, which the check above proved equal to the target
                // suffix.
                WorldRules.action(player, payload.id, payload.action, data);
            } else if (payload.target.startsWith("b:")) {
                // The number after b: has the form that visual and sync emit from method_10063; a
                // malformed long is caught like other IllegalArgumentExceptions.
                class_2338 pos = class_2338.method_10092(Long.parseLong(payload.target.substring(2)));
                if (player.method_5707(class_243.method_24953(pos)) > 64) return;
                if (!(player.method_37908().method_8321(pos) instanceof DiscoveryBlock.Data block)
                    || !block.javaBehavior() || !block.discovery.id().equals(payload.id)
                    || (!block.placedBy.equals(player.method_5845()) && !player.method_5687(2))) return;
                // Unlike the item and entity paths, block actions build the context here, invoke
                // JavaRuntime directly and then call method_5431 on the block data.
                BehaviorContext c = ScriptRuntime.blockContext("on_action", block, player);
                details.accept(c);
                JavaRuntime.invoke(block, c);
                block.method_5431();
            }
        } catch (IllegalArgumentException | CommandSyntaxException ignored) {}
    }

    /** Sends a validated visual event to the players within the given radius. */
    public static void visual(BehaviorContext c, String channel, class_2487 data, class_243 position, int ticks, double radius) {
        // A discovery without a client program returns quietly, while bad arguments below throw,
        // so script misuse reaches the caller.
        if (!c.discovery.program().hasClient()) return;
        if (channel == null || channel.length() > 48 || data == null || data.toString().length() > 4096
            || ticks < 1 || ticks > 1200 || !Double.isFinite(radius) || radius < 0 || radius > 96
            || !Double.isFinite(position.method_1027())) throw new IllegalArgumentException("Invalid visual message");
        // The version pairs the discovery id with a hash of the client source, so a changed client
        // source gets a new version and a fresh definition send.
        String version = c.discovery.id() + ":" + JavaPrograms.visualHash(c.discovery.program().clientSource());
        // Precedence is block, then mob, then the item handle, which is empty when the stack is
        // not held or worn.
        String target = c.block != null ? "b:" + c.block.method_11016().method_10063()
            : c.mob != null ? "e:" + c.mob.method_5628()
            : LiveItemHosts.target(c.player, c.stack);
        for (class_3222 player : c.world.method_18456()) {
            // method_5707 is compared with the radius squared; for radius 8, players are included
            // while it returns at most 64.
            if (player.method_5707(position) <= radius * radius) {
                // Bounded per-recipient set so the definition is sent once per version, not every event.
                Set<String> known = DEFINITIONS.computeIfAbsent(player.method_5667(), id -> new LinkedHashSet<>());
                if (known.add(version)) {
                    // Past 256 versions the oldest inserted one is evicted in LinkedHashSet order;
                    // if that version appears again its definition is sent again.
                    if (known.size() > 256) known.remove(known.iterator().next());
                    Network.send(player, "visual_definition", DiscoveryCodec.encode(c.discovery));
                }
                JsonObject message = new JsonObject();
                message.addProperty("version", version);
                message.addProperty("channel", channel);
                message.addProperty("data", data.toString());
                message.addProperty("x", position.field_1352);
                message.addProperty("y", position.field_1351);
                message.addProperty("z", position.field_1350);
                message.addProperty("ticks", ticks);
                // Only the originating player receives the target handle.
                message.addProperty("target", c.player == player ? target : "");
                // Unlike target, the stack instance goes to every recipient.
                message.addProperty("instance", Stacks.instance(c.stack));
                Network.send(player, "visual_event", message.toString());
            }
        }
    }

    /** Plays a namespaced sound at a position with bounded parameters. */
    public static void vanillaSound(class_3218 world, String id, class_243 position, float volume, float pitch) {
        // An id that method_12829 cannot parse throws; a parsed id missing from field_41172 still
        // plays through a holder built from the key by orElseGet.
        class_2960 key = class_2960.method_12829(id);
        if (key == null) throw new IllegalArgumentException("Invalid sound id " + id);
        class_6880<class_3414> event = class_7923.field_41172
            .method_55841(key).map(h -> (class_6880<class_3414>) h)
            .orElseGet(() -> class_6880.method_40223(class_3414.method_47908(key)));
        // Volume is clamped to 0–16 and pitch to 0.05–4, so a requested pitch of 10 plays at 4.
        world.method_8465(null, position.field_1352, position.field_1351, position.field_1350, event,
            class_3419.field_15248, Math.clamp(volume, 0f, 16f), Math.clamp(pitch, 0.05f, 4f), world.method_8409().method_43055());
    }

    private record Synced(class_2487 state, long tick) {}
    /**
     * Last sent state and tick per host object; as a WeakHashMap it keeps no strong reference to
     * the hosts.
     */
    private static final Map<Object, Synced> SYNCED = new WeakHashMap<>();

    /** Sends the host's client-visible state to nearby players, rate-limited per host. */
    public static void sync(BehaviorContext c) {
        if (c.discovery.program() == null || !c.discovery.program().hasClient()) return;
        // Host precedence is block, mob, then body; with none of them there is nothing to key the
        // rate limit on.
        Object host = c.block != null ? c.block : c.mob != null ? c.mob : c.body;
        if (host == null) return;
        Synced prior = SYNCED.get(host);
        // At most every two ticks; an unchanged state is resent only after 40 ticks.
        if (prior != null && (c.tick - prior.tick < 2 || (prior.state.equals(c.state) && c.tick - prior.tick < 40))) return;
        String text = c.state.toString();
        // An oversize state returns before SYNCED is updated, so the rate limit does not advance
        // and the next call tries again.
        if (text.length() > 4096) return;
        SYNCED.put(host, new Synced(c.state.method_10553(), c.tick));
        // When there is no block or mob, body is non-null here because of the host check above.
        String target = c.block != null ? "b:" + c.block.method_11016().method_10063()
            : "e:" + (c.mob != null ? c.mob.method_5628() : c.body.method_5628());
        JsonObject message = new JsonObject();
        message.addProperty("target", target);
        message.addProperty("id", c.discovery.id());
        message.addProperty("state", text);
        // Under the squared comparison used in visual, 4096 corresponds to a radius of 64.
        for (class_3222 player : c.world.method_18456()) if (player.method_5707(c.origin) <= 4_096) Network.send(player, "visual_state", message.toString());
    }

    private LiveNetwork() {}
}

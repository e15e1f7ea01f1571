package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.Compat;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.EntityIdentity;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.NpcBrain;
import dev.drasafen.game.PanelSessions;
import dev.drasafen.game.ProcessorInventoryPolicy;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1355;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.server.MinecraftServer;

/** The API passed to behavior hooks. */
public final class BehaviorContext {
    // Inputs.
    public final String event;
    public final Discovery discovery;
    public final class_3218 world;
    public final class_3222 player;
    public final class_2487 state;
    public final class_1799 stack;
    public final RobotEntity mob;
    public final DiscoveryBlock.Data block;
    public final ScriptBodyEntity body;
    public final class_1309 target;
    public final class_243 origin;
    public final double dt;

    // Derived conveniences.
    public final long tick;
    /** Inventory available to this behavior host: the placed block, else the mob's inventory. */
    public final class_1263 inventory;
    /** Other entity for attack/interaction/projectile hooks. */
    public class_1297 other;
    /** Relevant block position; starts at the block containing the origin. */
    public class_2338 pos;
    /** Hit face for block interaction. */
    public class_2350 side;
    /** Main or off hand for equipment change, attack, item use, and interaction. */
    public class_1268 hand = class_1268.field_5808;
    public class_1282 damageSource;
    public float amount;
    public class_239 collision;
    public String action = "";
    public class_2487 data = new class_2487();

    /**
     * Test whether an event target matches either an exact runtime entity id
     * or a semantic tag such as {@code #minecraft:zombies}.
     */
    public boolean isEntity(class_1297 entity, String idOrTag) {
        return EntityIdentity.matches(entity, idOrTag);
    }
    /** True while the networked player input includes any of the supplied bits. */
    public boolean down(int buttons) {
        return (LiveNetwork.input(player) & buttons) != 0;
    }
    /** Send one short-lived visual cue to nearby clients. */
    public void visual(String channel, class_2487 payload, class_243 position, int lifetimeTicks, double radius) {
        LiveNetwork.visual(this, channel, payload, position, lifetimeTicks, radius);
    }
    /** Play a namespaced vanilla sound, or send any other name to clients as a sound visual. */
    public void sound(String name, class_243 position, float volume, float pitch) {
        // A name containing a colon is played as a vanilla sound; any other name goes to clients
        // as a two-tick "_sound" visual.
        if (name.contains(":")) {
            LiveNetwork.vanillaSound(world, name, position, volume, pitch);
            return;
        }
        class_2487 payload = new class_2487();
        payload.method_10582("name", name);
        payload.method_10548("volume", volume);
        payload.method_10548("pitch", pitch);
        // The radius is at least 16 and grows with volume: volume 0.5 gives 16, volume 2.0 gives
        // 32.
        LiveNetwork.visual(this, "_sound", payload, position, 2, Math.max(16.0f, volume * 16.0f));
    }
    /** Play a layered material sound cue, rate-limited per cue name. */
    public void soundCue(String cueName, class_243 position, float volume, float pitch) {
        // NaN or infinity in either value, or a non-positive volume, skips the cue without
        // touching its rate-limit timestamp.
        if (!Float.isFinite(volume + pitch) || volume <= 0.0f) return;
        var cue = MaterialSoundPalette.cue(cueName);
        String key = "_ic_sound_" + cueName;
        long now = world.method_8510();
        long last = Compat.getLong(state, key, 0L);
        // Skip only when a timestamp exists, is not later than now, and is too recent. With a
        // 4-tick interval and last 100, tick 103 is skipped and tick 104 plays. A stored time
        // ahead of now never blocks.
        if (state.method_10545(key) && now >= last && now - last < cue.minIntervalTicks()) return;
        // The timestamp lives in this host's state, so the limit applies per host and per cue
        // name.
        state.method_10544(key, now);
        // One random factor is shared by every layer, so layers keep their relative pitch. For a
        // random value from 0 to 1 it spans 0.97 to 1.03.
        float variation = 0.97f + world.method_8409().method_43057() * 0.06f;
        // The caller's volume is clamped to 0..1 and pitch to 0.85..1.15 before the layer
        // multipliers. Pitch 2.0 becomes 1.15 times the layer pitch.
        for (var layer : cue.layers())
            sound(layer.event(),
                position,
                Math.clamp(volume, 0.0f, 1.0f) * layer.volume(),
                Math.clamp(pitch, 0.85f, 1.15f) * layer.pitch() * variation);
    }
    /** Queue one vanilla block edit. */
    public void build(class_2338 at, class_2680 state) { BuildQueue.block(world, at, state); }
    /** Queue a generated-structure template placement. */
    public void buildTemplate(String id, class_2338 at, class_2470 rotation) {
        BuildQueue.template(world, id, at, rotation);
    }
    /** Run code after queued construction completes; failures are logged and reported to the player. */
    public void afterBuild(Runnable action) {
        // The name, player id and server are captured now because the failure handler runs after
        // this event has finished.
        String creator = discovery.readableName();
        UUID creatorId = player == null ? null : player.method_5667();
        var server = world.method_8503();
        BuildQueue.then(action, error -> {
            DrasaFen.LOGGER.warn("{} afterBuild failed: {}", creator, error.toString());
            // The player is looked up again at failure time. If they have left, the failure only
            // reaches the log.
            var online = creatorId == null ? null : server.method_3760().method_14602(creatorId);
            if (online != null) NativeApi.message(online,
                    class_2561.method_43470(creator + ": build finish step failed (" + error.getClass().getSimpleName() + ")"),
                    false);
        });
    }
    /** Remaining server-queued construction blocks; use for bounded, observable build lifecycles. */
    public int buildPending() { return BuildQueue.pending(); }
    /** Prepare a building site between two corners on the given foundation. */
    public void prepareSite(class_2338 from, class_2338 to, class_2680 foundation) {
        BuildQueue.site(world, from, to, foundation);
    }
    /** Ask a persona an async question; {@code on_answer} receives the text or the error. */
    public boolean ask(String persona, String message, String tag) {
        MinecraftServer server = world.method_8503();
        var creatorId = player == null ? null : player.method_5667();
        String itemId = discovery.id(), instance = Stacks.instance(stack);
        var sourceMob = mob; var sourceBlock = block;
        // The owner passed to NpcBrain.ask is the mob, else the block, else an interned string per
        // item id and stack instance. Equal strings then give the same object for the same item
        // instance.
        Object lifetime = sourceMob != null ? sourceMob : sourceBlock != null ? sourceBlock
                : ("item:" + itemId + ":" + instance).intern();
        BiConsumer<String, String> deliver = (text, error) -> {
            Consumer<BehaviorContext> enrich = answer -> {
                answer.action = tag == null ? "" : tag;
                if (text != null) answer.data.method_10582("text", text);
                if (error != null) answer.data.method_10582("error", error);
            };
            // The answer may arrive much later, so the player is resolved by UUID and may be null.
            var recipient = creatorId == null ? null : server.method_3760().method_14602(creatorId);
            if (sourceMob != null) {
                // A removed mob never receives its answer.
                if (!sourceMob.method_31481()) ScriptRuntime.entity("on_answer", sourceMob, recipient, enrich);
            } else if (sourceBlock != null) {
                // A removed block gets no answer. Otherwise the hook runs on a fresh block
                // context.
                if (!sourceBlock.method_11015()) {
                    var answer = ScriptRuntime.blockContext("on_answer", sourceBlock, recipient);
                    enrich.accept(answer);
                    JavaRuntime.invoke(sourceBlock, answer);
                    // This runs after the hook so any state change the answer made is flagged on
                    // the block.
                    sourceBlock.method_5431();
                }
            } else if (recipient != null) {
                // For item hosts, the answer goes to the first slot holding the same discovery id
                // and instance. If the item left the inventory, the answer is dropped. Stacks with
                // an empty instance all match each other.
                for (int i = 0; i < recipient.method_31548().method_5439(); i++) {
                    var carried = recipient.method_31548().method_5438(i);
                    var carriedSpec = Stacks.definition(carried);
                    if (carriedSpec != null && carriedSpec.id().equals(itemId)
                            && Stacks.instance(carried).equals(instance)) {
                        ScriptRuntime.itemEvent("on_answer", carried, recipient, enrich);
                        break;
                    }
                }
            }
        };
        // A failure with a null message is delivered as the text "null".
        return NpcBrain.ask(server, lifetime, persona, message,
                text -> deliver.accept(text, null), e -> deliver.accept(null, String.valueOf(e.getMessage())));
    }
    public BehaviorContext(String event, Discovery discovery, class_3218 world, class_3222 player,
                           class_2487 state, class_1799 stack, RobotEntity mob, DiscoveryBlock.Data block,
                           ScriptBodyEntity body, class_1309 target, class_243 origin, double dt) {
        this.event = event; this.discovery = discovery; this.world = world; this.player = player;
        this.state = state; this.stack = stack; this.mob = mob; this.block = block;
        this.body = body; this.target = target; this.origin = origin; this.dt = dt;
        this.tick = world.method_8510();
        // A placed block takes precedence over the mob as the inventory. With neither, inventory
        // is null and the inventory methods do nothing.
        this.inventory = block != null ? block : mob != null ? mob.inventory() : null;
        this.pos = class_2338.method_49638(origin);
        this.collision = body == null ? null : body.contact;
    }

    /** True exactly when this event has a robot and the current player is riding it. */
    public boolean riding() { return mob != null && player != null && player.method_5854() == mob; }
    /**
     * Rider input older than 10 ticks reads as zero or false. With inputAt 100, tick 110 still
     * reads it and tick 111 does not.
     */
    private boolean fresh() { return riding() && tick - mob.inputAt <= 10; }
    // Rider input, reported only while riding and recently updated.
    public float forward() { return fresh() ? mob.inputForward : 0f; }
    public float strafe() { return fresh() ? mob.inputStrafe : 0f; }
    public boolean primary() { return fresh() && mob.inputPrimary; }
    public boolean secondary() { return fresh() && mob.inputSecondary; }
    public boolean jump() { return fresh() && mob.inputJump; }

    public class_1355 goals() { return mob == null ? null : mob.behaviorGoals(); }
    public class_1355 targets() { return mob == null ? null : mob.behaviorTargets(); }
    /** Drive the mob at the given speed and turn rate. */
    public void drive(double speed, double turnDegrees) { if (mob != null) mob.drive(speed, turnDegrees); }
    /** Open a native player-side inventory Screen. The server owns the source of truth. */
    public void openInventory(class_2561 title) {
        if (player == null || inventory == null) return;
        // A 9-slot inventory gets an explicit one-row layout. Any other size goes through the
        // class_1707.method_19245 factory.
        player.method_17355(new class_747((syncId, playerInv, ignored) -> inventory.method_5439() == 9
                ? new class_1707(class_3917.field_18664, syncId, playerInv, inventory, 1)
                : class_1707.method_19245(syncId, playerInv, inventory), title));
    }
    /** Open a generated panel for the triggering player. */
    public void openPanel(Panel panel) { PanelSessions.open(this, panel); }
    /** True while the triggering player still has the generated panel screen open. */
    public boolean panelOpen() { return PanelSessions.isOpen(this); }
    /** Close the generated panel bound to the triggering player. */
    public void closePanel() { PanelSessions.close(this); }
    /** Open a web page for the triggering player. */
    public void openBrowser(class_2561 title, String url) {
        PanelSessions.openBrowser(this, title, url);
    }
    /** Install generic input/output rules for this placed processor; only matching items are accepted. */
    public void configureProcessor(int in, int out, class_1792... accepted) {
        // Unlike the open methods, this throws instead of returning quietly. The block is flagged
        // only when configure reports a change.
        if (block == null || inventory == null) throw new IllegalStateException("Processor inventory policy requires a placed block");
        if (ProcessorInventoryPolicy.configure(state, inventory.method_5439(), in, out, accepted))
            block.method_5431();
    }
    /** Open the single-input processor screen over this host's inventory. */
    public void openProcessor(class_2561 title, int inputSlot, int outputSlot,
                              String progressKey, int totalTicks, Predicate<class_1799> accepted) {
        if (player == null || inventory == null) return;
        Objects.requireNonNull(title, "Processor title");
        DiscoveryBlock.Data sourceBlock = block; RobotEntity sourceMob = mob;
        Discovery sourceDiscovery = discovery;
        // This is rechecked while the screen is open. It fails once the viewer is in another world
        // or the host is gone or replaced.
        Predicate<class_1657> usable = viewer -> {
            if (viewer.method_37908() != world) return false;
            // The block must still be the one at its position and carry the same discovery object,
            // compared by identity, within a distance value of 64.
            if (sourceBlock != null)
                return !sourceBlock.method_11015() && world.method_8321(sourceBlock.method_11016()) == sourceBlock
                        && sourceBlock.discovery == sourceDiscovery
                        && viewer.method_5707(class_243.method_24953(sourceBlock.method_11016())) <= 64.0;
            // With no block, a mob that is present, alive and not removed must carry the same
            // discovery object. With neither host it is always false.
            return sourceMob != null && !sourceMob.method_31481() && sourceMob.method_5805()
                    && sourceMob.discovery() == sourceDiscovery && viewer.method_5858(sourceMob) <= 64.0;
        };
        player.method_17355(new class_747((syncId, playerInv, ignored) ->
                new ProcessorScreenHandler(syncId, playerInv, inventory, inputSlot, outputSlot,
                        state, progressKey, totalTicks, accepted, usable), title));
    }
    /** Spawn one generated physical body for lifecycle and collision hooks. */
    public ScriptBodyEntity createBody(class_243 position, class_243 velocity) {
        // Returns null with no player, when the entity cannot be created, or when the world
        // refuses to add it.
        if (player == null) return null;
        ScriptBodyEntity entity = DrasaFen.SCRIPT_BODY.method_5883(world);
        if (entity == null) return null;
        entity.configure(discovery, player, state);
        entity.method_33574(position);
        entity.method_18799(velocity);
        entity.field_6007 = true;
        return world.method_8649(entity) ? entity : null;
    }
    /** Spawn a behavior-controlled body with a checked vanilla proxy visual. */
    public ScriptBodyEntity createBody(String role, class_243 position, class_243 velocity) {
        return createBody(role, position, velocity, false);
    }
    /** Spawn a behavior-controlled body and optionally orient the proxy toward its velocity. */
    public ScriptBodyEntity createBody(
        String role,
        class_243 position,
        class_243 velocity,
        boolean orientVelocity) {
        // The role is checked before the player check, so a bad role is caught even when no body
        // would spawn.
        role = ScriptBodyEntity.checkedVisualRole(role);
        if (player == null) return null;
        ScriptBodyEntity entity = DrasaFen.SCRIPT_BODY.method_5883(world);
        if (entity == null) return null;
        entity.configure(discovery, player, state);
        entity.setVisualRole(role);
        entity.setVelocityAligned(orientVelocity);
        entity.method_33574(position);
        entity.method_18799(velocity);
        entity.field_6007 = true;
        return world.method_8649(entity) ? entity : null;
    }
    /** Spawn a fresh instance of this discovery's physical body at the given position. */
    public RobotEntity createMob(class_243 position) {
        // Unlike createBody, no player is needed; the mob then gets a null owner id.
        RobotEntity entity = DrasaFen.ROBOT.method_5883(world);
        if (entity == null) return null;
        entity.setDiscovery(discovery, player == null ? null : player.method_5667());
        entity.method_33574(position);
        return world.method_8649(entity) ? entity : null;
    }
}

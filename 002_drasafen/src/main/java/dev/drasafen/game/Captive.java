/*
 * Keeps a per-server Captive state that ties the world border size to how many distinct eligible
 * achievements players have earned. It also keeps a per-player ledger of earned achievements and
 * the wish items still owed to that player. Server start loads the state from a JSON file in the
 * world folder and reapplies the border. Joining, completing an achievement, a periodic tick and
 * the claim command move owed items into inventories. Each ledger is stored in player NBT as a
 * JSON string, and an unreadable ledger is kept verbatim and excluded from every reward path.
 */
package dev.drasafen.game;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.CaptiveProgress;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2784;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

/** Captive mode: each eligible achievement linearly expands the overworld border, and wishes arrive
 * only as ordinary items.
 */
public final class Captive {
    /**
     * Player NBT key holding the ledger as JSON text; readPlayer and writePlayer both use it.
     */
    private static final String NBT = "ic_captive_progress";

    /**
     * Per-server settings serialized whole to captive.json. The border size is baseSize + stepSize
     * × team.size(), so with the defaults 5 and 1 and three distinct achievements the border is 8
     * blocks. The old* fields hold the border as it was before enabling and are restored when the
     * mode is turned off. positioned marks that centerX and centerZ are fixed and must not be
     * recomputed.
     */
    public static final class State {
        public boolean enabled;
        /**
         * One-time request, consumed by load, to build the starting area around the center.
         */
        public boolean prepareSpawn;
        public double centerX;
        public double centerZ;
        public double baseSize = 5.0;
        public double stepSize = 1.0;
        public double oldCenterX;
        public double oldCenterZ;
        public double oldSize = 5.9999968E7;
        public boolean positioned;
        /**
         * Distinct achievement ids earned by any player; because it is a set, a repeat by another
         * player adds nothing.
         */
        public Set<String> team = new HashSet<>();
    }

    /**
     * Weak keys let entries for discarded servers and player objects disappear; SERVER_STOPPED
     * also purges them explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
    private static final Map<class_3222, CaptiveProgress> PLAYERS = new WeakHashMap<>();
    /**
     * Raw ledger text that failed to parse, kept so it is written back unchanged while that player
     * receives nothing.
     */
    private static final Map<class_3222, String> BROKEN = new WeakHashMap<>();

    public static boolean active(MinecraftServer server) {
        State state = STATES.get(server);
        return state != null && state.enabled;
    }

    /**
     * Path inside the world's save folder, so each world keeps its own state.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("drasafen/captive.json");
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Captive::load);
        ServerLifecycleEvents.SERVER_STOPPING.register(Captive::save);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PLAYERS.keySet().removeIf(p -> p.method_37908().method_8503() == server);
            BROKEN.keySet().removeIf(p -> p.method_37908().method_8503() == server);
            STATES.remove(server);
        });
        // Baseline runs first, so achievements finished before joining are recorded before any
        // delivery is attempted.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (active(server)) { baseline(handler.field_14140); deliver(handler.field_14140); status(handler.field_14140.method_5671()); }
        });
        // The replacement player object shares the same ledger object, or the same broken text, so
        // a respawn keeps progress.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            if (PLAYERS.containsKey(oldPlayer)) PLAYERS.put(newPlayer, PLAYERS.get(oldPlayer));
            if (BROKEN.containsKey(oldPlayer)) BROKEN.put(newPlayer, BROKEN.get(oldPlayer));
        });
        // Every 40 ticks, retries delivery of owed items, which stay pending while the inventory
        // is full.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (active(server) && server.method_3780() % 40 == 0)
                for (class_3222 player : server.method_3760().method_14571())
                    if (!DreamTrials.active(player)) deliver(player);
        });
    }

    private static void load(MinecraftServer server) {
        // A missing file yields a fresh, disabled State; any parse or validation failure falls to
        // the catch block.
        try {
            State state = Files.isRegularFile(file(server))
                ? Discovery.JSON.fromJson(Files.readString(file(server)), State.class) : new State();
            // Rejects a state whose border formula could go below one block or produce NaN or
            // infinity.
            if (state == null || state.team == null || state.baseSize < 1 || state.stepSize < 0
                    || !Double.isFinite(state.baseSize) || !Double.isFinite(state.stepSize))
                throw new IllegalArgumentException("Invalid Captive world state");
            STATES.put(server, state);
            if (state.enabled) {
                class_3218 world = server.method_30002();
                class_2784 border = world.method_8621();
                // On the first enabled load, centers on the middle of the spawn block (+0.5) and
                // records the border that was there before.
                if (!state.positioned) {
                    class_2338 spawn = world.method_43126();
                    state.centerX = spawn.method_10263() + 0.5;
                    state.centerZ = spawn.method_10260() + 0.5;
                    state.oldCenterX = border.method_11964();
                    state.oldCenterZ = border.method_11980();
                    state.oldSize = border.method_11965();
                    state.positioned = true;
                }
                // Builds the start area before the border is applied, then clears the flag and
                // saves so it runs only once.
                if (state.prepareSpawn) { prepareSpawn(server, state); state.prepareSpawn = false; }
                applyBorder(server);
                save(server);
            }
        } catch (Exception failure) {
            // A disabled placeholder keeps active() false, and the border is left as it was.
            STATES.put(server, new State());
            DrasaFen.LOGGER.error("Captive state could not load; mode disabled without changing the border", failure);
        }
    }

    private static void save(MinecraftServer server) {
        State state = STATES.get(server);
        // Skips writing for worlds that never used the mode and have no file yet.
        if (state == null || (!state.enabled && !state.positioned && !Files.exists(file(server)))) return;
        try { Catalog.atomicWrite(file(server), Discovery.JSON.toJson(state)); }
        catch (Exception failure) { throw new IllegalStateException("Could not persist Captive world progress", failure); }
    }

    private static void applyBorder(MinecraftServer server) {
        State state = STATES.get(server);
        class_2784 border = server.method_30002().method_8621();
        border.method_11978(state.centerX, state.centerZ);
        // Caps the computed size at the same value used as the default oldSize.
        border.method_11969(Math.min(5.9999968E7, state.baseSize + state.stepSize * state.team.size()));
    }

    /**
     * Counts an achievement only when both optional parts of its data are present and its id path
     * does not start with recipes/.
     */
    public static boolean eligible(class_8779 entry) {
        return entry != null && entry.comp_1920().comp_1913().isPresent() && entry.comp_1920().comp_1912().isPresent()
            && !entry.comp_1919().method_12832().startsWith("recipes/");
    }

    private static CaptiveProgress progress(class_3222 player) {
        // Creates an empty ledger on first access; status() also reaches this for player sources.
        return PLAYERS.computeIfAbsent(player, p -> new CaptiveProgress());
    }

    /**
     * Lets the ledger record its baseline from achievements already done before a grant is
     * handled; this happens only while initialized is false.
     */
    public static void beforeGrant(class_3222 player) {
        if (active(player.method_37908().method_8503()) && !progress(player).initialized) baseline(player);
    }

    /**
     * Collects the ids of every eligible achievement the player has already finished and passes
     * them to the ledger's baseline. It then merges the ledger's earned set into the team set.
     */
    private static void baseline(class_3222 player) {
        if (BROKEN.containsKey(player)) return;
        CaptiveProgress progress = progress(player);
        ArrayList<String> existing = new ArrayList<>();
        for (class_8779 entry : player.method_37908().method_8503().method_3851().method_12893())
            if (eligible(entry) && player.method_14236().method_12882(entry).method_740())
                existing.add(entry.comp_1919().toString());
        progress.baseline(existing);
        State state = STATES.get(player.method_37908().method_8503());
        // addAll is true only when the team set grew, so the border is resized and saved only on a
        // real change.
        if (state != null && state.enabled && state.team.addAll(progress.earned)) {
            applyBorder(player.method_37908().method_8503()); save(player.method_37908().method_8503());
        }
    }

    public static void completed(class_3222 player, class_8779 entry) {
        // Also ignores broken ledgers and entries that the player's progress does not show as
        // done.
        if (!active(player.method_37908().method_8503()) || !eligible(entry) || BROKEN.containsKey(player)
                || !player.method_14236().method_12882(entry).method_740()) return;
        CaptiveProgress progress = progress(player);
        // A null award means the ledger produced no reward, and nothing else happens.
        CaptiveProgress.Award reward = progress.complete(entry.comp_1919().toString(), false);
        if (reward == null) return;
        player.method_37908().method_8503().method_3760().method_14617();
        State state = STATES.get(player.method_37908().method_8503());
        // This is false when a teammate already earned this id. The player then still gets
        // delivery and a message, but the border stays the same and the message omits the
        // expansion note.
        boolean expanded = state.team.add(entry.comp_1919().toString());
        if (expanded) { applyBorder(player.method_37908().method_8503()); save(player.method_37908().method_8503()); }
        deliver(player);
        NativeApi.message(player, class_2561.method_43470("Captive · achievement " + reward.ordinal()
            + (expanded ? " · border expanded" : "")).method_27692(class_124.field_1075), false);
    }

    /**
     * Puts up to pending units of item into the 36 main inventory slots and returns how many did
     * not fit. Matching stacks, meaning the same item with the same components as a fresh stack,
     * are topped up first, and then empty slots get new stacks. Example: with 70 pending, a max
     * stack of 64 and one stack of 60, the top-up adds 4, the first empty slot gets 64 and the
     * next gets 2, and 0 is returned.
     */
    private static int insert(class_3222 player, class_1792 item, int pending) {
        int left = pending;
        class_1661 inventory = player.method_31548();
        for (int i = 0; i < 36 && left > 0; i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_31574(item) && stack.method_57353().equals(new class_1799(item).method_57353())) {
                // Room left in the stack; max(0, …) keeps an overfull stack from giving a negative
                // amount.
                int amount = Math.min(left, Math.max(0, stack.method_7914() - stack.method_7947()));
                stack.method_7933(amount); left -= amount;
            }
        }
        for (int i = 0; i < 36 && left > 0; i++)
            if (inventory.method_5438(i).method_7960()) {
                int amount = Math.min(left, new class_1799(item).method_7914());
                inventory.method_5447(i, new class_1799(item, amount)); left -= amount;
            }
        return left;
    }

    /**
     * Only players who already have a ledger are served. Each pending count is replaced with what
     * insert could not place, so the remainder waits for the next tick, claim or join. Shards go
     * first and so get first pick of empty slots.
     */
    public static void deliver(class_3222 player) {
        if (BROKEN.containsKey(player) || !PLAYERS.containsKey(player) || DreamTrials.active(player)) return;
        CaptiveProgress p = progress(player);
        int before = p.shards + p.crystals + p.hearts;
        if (before == 0) return;
        p.shards = insert(player, DrasaFen.WISH_SHARD, p.shards);
        p.crystals = insert(player, DrasaFen.WISH_CRYSTAL, p.crystals);
        p.hearts = insert(player, DrasaFen.WISH_HEART, p.hearts);
        // The inventory is marked changed and synced only when something actually moved.
        if (before != p.shards + p.crystals + p.hearts) {
            player.method_31548().method_5431(); player.field_7512.method_34252();
            player.method_37908().method_8503().method_3760().method_14617();
        }
    }

    /**
     * An empty or missing value means there is no ledger, and the player is left without an entry.
     */
    public static void readPlayer(class_3222 player, class_2487 nbt) {
        String raw = Compat.getString(nbt, NBT, "");
        if (raw.isEmpty()) return;
        try {
            // Caps the JSON length at 60000 characters before parsing.
            if (raw.length() > 60000) throw new IllegalArgumentException("Oversized Captive ledger");
            CaptiveProgress value = Discovery.JSON.fromJson(raw, CaptiveProgress.class);
            if (value == null) throw new IllegalArgumentException("Empty Captive ledger");
            // Any exception here, including one from checked(), sends the raw text to BROKEN
            // instead.
            PLAYERS.put(player, value.checked());
        } catch (Exception broken) {
            BROKEN.put(player, raw);
            DrasaFen.LOGGER.error("Captive player ledger is invalid; retained without issuing duplicate rewards: {}", player.method_5845());
        }
    }

    public static void writePlayer(class_3222 player, class_2487 nbt) {
        // Broken text takes priority and is written back verbatim; when there is no ledger at all,
        // the key is left out.
        if (BROKEN.containsKey(player)) nbt.method_10582(NBT, BROKEN.get(player));
        else if (PLAYERS.containsKey(player)) nbt.method_10582(NBT, Discovery.JSON.toJson(progress(player)));
    }

    /**
     * Returns 0 when the mode is off and 1 otherwise, as the command result.
     */
    public static int status(class_2168 source) {
        State state = STATES.get(source.method_9211());
        if (state == null || !state.enabled) {
            source.method_9226(() -> class_2561.method_43470("Captive выключен. Новый мир: кнопка Captive в главном меню."), false);
            return 0;
        }
        class_3222 player = source.method_44023();
        // For a player source, this creates an empty ledger if none exists, which makes that
        // player eligible for delivery; console sources report zero.
        int count = player == null ? 0 : progress(player).earned.size();
        int pending = player == null ? 0 : progress(player).shards + progress(player).crystals + progress(player).hearts;
        source.method_9226(() -> class_2561.method_43470("Captive · achievements: " + count + " · border: " + (int) source.method_9211().method_30002().method_8621().method_11965()
            + " blocks. Find whole wishes through exploration and combat." + (pending > 0 ? " · legacy rewards awaiting space: " + pending : "")), false);
        return 1;
    }

    public static int enable(class_2168 source, boolean enabled) {
        MinecraftServer server = source.method_9211();
        State state = STATES.computeIfAbsent(server, s -> new State());
        // Switching to the current value only reports status.
        if (state.enabled == enabled) return status(source);
        class_2784 border = server.method_30002().method_8621();
        if (enabled) {
            // Records the border as it is now, so a later off restores this one even after several
            // toggles.
            state.oldCenterX = border.method_11964();
            state.oldCenterZ = border.method_11980();
            state.oldSize = border.method_11965();
            // The center is taken from the command source position only once; later toggles reuse
            // it.
            if (!state.positioned) { state.centerX = source.method_9222().field_1352; state.centerZ = source.method_9222().field_1350; state.positioned = true; }
            // Set before baselining every online player, because baseline merges into the team
            // only while the mode is enabled.
            state.enabled = true;
            for (class_3222 p : server.method_3760().method_14571()) baseline(p);
            applyBorder(server);
        } else {
            state.enabled = false;
            // Restores the border recorded at enabling time; the team set and center are kept for
            // the next on.
            border.method_11978(state.oldCenterX, state.oldCenterZ);
            border.method_11969(state.oldSize);
        }
        save(server);
        return status(source);
    }

    /**
     * claim is offered only while the mode is active; on and off need permission level 2.
     */
    public static LiteralArgumentBuilder<class_2168> commands() {
        return class_2170.method_9247("captive")
            .executes(c -> status(c.getSource()))
            .then(class_2170.method_9247("claim").requires(s -> active(s.method_9211())).executes(c -> { deliver(c.getSource().method_9207()); return status(c.getSource()); }))
            .then(class_2170.method_9247("on").requires(s -> s.method_9259(2)).executes(c -> enable(c.getSource(), true)))
            .then(class_2170.method_9247("off").requires(s -> s.method_9259(2)).executes(c -> enable(c.getSource(), false)));
    }

    /**
     * Builds a 9×9 start area centered on the floored border center. It clears seven layers from y
     * upward, lays two layers beneath, adds a four-high column, a 3×3 layer at y+4 with one
     * property set, and a chest with four stacks. It then sets the spawn point at the center and
     * sets a game rule to 0.
     */
    private static void prepareSpawn(MinecraftServer server, State state) {
        class_3218 world = server.method_30002();
        int x = (int) Math.floor(state.centerX), z = (int) Math.floor(state.centerZ);
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        // Clamps the surface height to at least four above one world height limit and at least
        // eleven below the other, so the cleared space and the layers below stay inside the world.
        y = Math.min(world.method_31600() + 1 - 12, Math.max(world.method_31607() + 4, y));
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            for (int dy = 0; dy < 7; dy++) world.method_8652(new class_2338(x + dx, y + dy, z + dz), class_2246.field_10124.method_9564(), 3);
            world.method_8652(new class_2338(x + dx, y - 1, z + dz), class_2246.field_10219.method_9564(), 3);
            world.method_8652(new class_2338(x + dx, y - 2, z + dz), class_2246.field_10566.method_9564(), 3);
        }
        for (int h = 0; h < 4; h++) world.method_8652(new class_2338(x + 2, y + h, z - 2), class_2246.field_10431.method_9564(), 3);
        for (int dx = 1; dx <= 3; dx++) for (int dz = -3; dz <= -1; dz++)
            world.method_8652(new class_2338(x + dx, y + 4, z + dz), class_2246.field_10503.method_9564()
                .method_11657(class_2397.field_11200, true), 3);
        class_2338 chest = new class_2338(x - 2, y, z - 2);
        world.method_8652(chest, class_2246.field_10034.method_9564(), 3);
        // The chest is filled only if the block entity at that spot is a class_2595; method_5431
        // then marks it changed.
        if (world.method_8321(chest) instanceof class_2595 box) {
            box.method_5447(0, new class_1799(class_1802.field_8279, 8));
            box.method_5447(1, new class_1799(class_1802.field_17535, 2));
            box.method_5447(2, new class_1799(class_1802.field_8317, 4));
            box.method_5447(3, new class_1799(class_1802.field_8705));
            box.method_5431();
        }
        world.method_8554(new class_2338(x, y, z), 0.0F);
        world.method_8450().method_20746(class_1928.field_19403).method_35236(0, server);
    }

    private Captive() {}
}

/*
 * Runs a per-player dream session. begin checks the player, builds an arena at a numbered slot in
 * the dream world, writes a return journal, leaves a DreamBody behind and starts one of three
 * trials. The END_SERVER_TICK handler recovers newly joined players from their journals, retries
 * pending returns, guards the body, drives the current trial and sends HUD JSON through Network.
 * finish is the shared return path: it restores the player from the journal, frees the slot,
 * deletes the journal and runs the one-shot afterReturn callback. All state lives in one Holder
 * per MinecraftServer, keyed by player UUID.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorContext;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1569;
import net.minecraft.class_1656;
import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative playable trials with manual return and safe reconciliation. */
public final class DreamTrials {
    /**
     * begin picks one at random, and the "next" control cycles through them in declaration order,
     * wrapping from SPARKS back to PARKOUR.
     */
    private enum Trial { PARKOUR, RUNES, SPARKS }
    /**
     * Keyed by identity so each server instance has its own Holder; holder creates entries lazily
     * and SERVER_STOPPED removes them.
     */
    private static final Map<MinecraftServer, Holder> SERVERS = new IdentityHashMap<>();
    /**
     * begin refuses entry if any of these is at or below zero, then rescales each with a
     * NORMALIZER modifier; removeNormalization walks the same list to take it off.
     */
    private static final List<class_6880<class_1320>> MOBILITY = List.of(
            class_5134.field_23719, class_5134.field_23728, class_5134.field_49078,
            class_5134.field_47760, class_5134.field_47761);
    /**
     * Every attribute in MOBILITY gets its modifier under this one id, so removing by id undoes
     * exactly what begin added.
     */
    private static final class_2960 NORMALIZER = class_2960.method_60655("drasafen", "dream_mobility");
    /** Set while the hit taken by a sleeping dream body is replayed on its returned player. */
    private static final ThreadLocal<class_3222> BODY_DAMAGE = new ThreadLocal<>();
    /**
     * Compares by reference, so it is true only on the thread running hurtBody's replayed hit and
     * only for that same player object.
     */
    public static boolean applyingBodyDamage(class_3222 player) { return BODY_DAMAGE.get() == player; }

    private static final class Holder {
        /**
         * Sessions by owner UUID; insertion order fixes the order in which tick visits them.
         */
        final Map<UUID, Session> active = new LinkedHashMap<>();
        /**
         * Filled on JOIN and drained on the next tick, which runs recover for each entry.
         */
        final Map<UUID, class_3222> joined = new LinkedHashMap<>();
        /**
         * While a player has an entry here, begin refuses a new dream; finish or a successful
         * recover removes it.
         */
        final Map<UUID, DreamReturnJournal.Saved> recovery = new LinkedHashMap<>();
        /**
         * Slots given back by finish are reused oldest first; nextSlot grows only when this queue
         * is empty.
         */
        final ArrayDeque<Integer> freeSlots = new ArrayDeque<>();
        int nextSlot;
    }

    private static final class Session {
        final class_3222 player; final UUID wishId; final DreamReturnJournal.Saved saved; final DreamCourse.Arena arena;
        /**
         * started stores the server's method_3780 count at creation; startedNanos is the
         * wall-clock base for the HUD's elapsedSeconds.
         */
        final int slot; final Runnable passed, cancelled, awakened; final long started; final long startedNanos = System.nanoTime();
        /**
         * runeBase keeps the block state under each of the four rune pads so unlight can put it
         * back; random is seeded from the wish id, so the same wish always draws the same trials
         * and sequences.
         */
        final class_2680[] runeBase = new class_2680[4]; final Random random; Trial trial; int progress, completed, resets, mistakes;
        /**
         * -1 means not standing on any pad (lastPad) and no pad currently lit (lit).
         */
        int lastPad = -1, lit = -1;
        /**
         * sequence holds three pad indices from 0 to 3; sequenceStart is set ahead of the current
         * count, so the runes display waits before it starts.
         */
        int[] sequence = new int[3]; long sequenceStart; DreamBody body; boolean danger; long lastAlarm;
        /**
         * returning is set by finish and never cleared, so tick keeps retrying finish until it
         * succeeds; restored stops the restore step from running twice, and returnCallbackRun
         * makes afterReturn one-shot.
         */
        Runnable afterReturn; boolean returnCallbackRun; boolean openMailOnReturn = true, cleared, ready, returning, restored;
        /**
         * The HUD shows notice instead of its normal hint while the server count is below
         * noticeUntil.
         */
        String notice = ""; long noticeUntil;
        Session(class_3222 player, UUID wishId, DreamReturnJournal.Saved saved, DreamCourse.Arena arena, int slot,
                Runnable passed, Runnable cancelled, Runnable awakened) {
            this.player = player; this.wishId = wishId; this.saved = saved; this.arena = arena; this.slot = slot; this.passed = passed; this.cancelled = cancelled; this.awakened = awakened;
            // The two halves of the wish UUID are XORed into a single long seed.
            started = player.method_37908().method_8503().method_3780(); random = new Random(wishId.getMostSignificantBits() ^ wishId.getLeastSignificantBits());
        }
    }
    private static Holder holder(MinecraftServer server) { return SERVERS.computeIfAbsent(server, key -> new Holder()); }
    /**
     * Identifies the dream world by comparing its key with DreamCourse.WORLD.
     */
    public static boolean isDreamWorld(class_1937 world) { return world != null && DreamCourse.WORLD.equals(world.method_27983()); }
    public static boolean active(class_3222 player) {
        // Anyone standing in the dream world counts as active even without a session, so scripts
        // stay blocked for players left there after a restart.
        if (player == null) return false; Holder h = SERVERS.get(player.method_37908().method_8503());
        return isDreamWorld(player.method_37908()) || h != null && h.active.containsKey(player.method_5667());
    }
    /** Scripts are blocked in the dream world and for players who are dreaming. */
    public static boolean blocksScripts(BehaviorContext context) { return context != null && (isDreamWorld(context.world) || active(context.player)); }

    /**
     * Registers every hook once: recovery on start and join, waking on disconnect, returning
     * everyone on stop, and the per-tick driver.
     */
    public static void init() {
        DreamProtection.init(); DreamBody.init();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // If loading fails, the map stays empty, but recover still reads each player's own
            // journal when they join.
            try { holder(server).recovery.putAll(DreamReturnJournal.load(server)); }
            catch (Exception e) { DrasaFen.LOGGER.error("Dream return journal needs recovery", e); }
        });
        // Joining only records the player; recover runs from tick, after the connection is set up.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> holder(server).joined.put(handler.field_14140.method_5667(), handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The two-argument remove drops the entry only if it still maps to this player object,
            // so a newer connection under the same UUID is kept.
            class_3222 player = handler.field_14140; holder(server).joined.remove(player.method_5667(), player);
            Session s = holder(player.method_37908().method_8503()).active.get(player.method_5667());
            if (s == null) return; wake(s);
        });
        // Iterates over a copy because finish removes sessions from active; cancelled runs only
        // for returns that succeeded and where no trial was cleared.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (Session s : List.copyOf(holder(server).active.values())) if (finish(server, s.player.method_5667(), s.wishId) && !s.cleared) s.cancelled.run(); });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        ServerTickEvents.END_SERVER_TICK.register(DreamTrials::tick);
    }

    /**
     * Each refusal throws IllegalStateException with a message for the player; the checks run
     * before any state changes, so a refused wish leaves nothing behind.
     */
    public static void begin(class_3222 player, UUID wishId, Runnable passed, Runnable cancelled, Runnable awakened) throws Exception {
        MinecraftServer server = player.method_37908().method_8503(); if (!server.method_18854()) throw new IllegalStateException("Dream entry must run on the server thread");
        // Refuses when a session or recovery record already exists, including anyone who is simply
        // standing in the dream world.
        Holder h = holder(server); if (active(player) || h.recovery.containsKey(player.method_5667())) throw new IllegalStateException("Finish recovering your previous dream first.");
        Optional<DreamReturnJournal.Saved> existing = DreamReturnJournal.loadFor(server, player.method_5667());
        // A journal on disk with no record in memory is adopted into recovery, so the player is
        // blocked until recover handles it.
        if (existing.isPresent()) { h.recovery.put(player.method_5667(), existing.get()); throw new IllegalStateException("Recover your interrupted dream before starting another wish."); }
        if (!player.method_5805() || player.method_7325() || player.method_5765() || player.method_6113()) throw new IllegalStateException("Stand safely on your own before making this wish.");
        // Entry is allowed only when method_6128 is false and at least one of method_24828,
        // field_7479 or method_5740 is true; otherwise the code falls through to the "Land safely"
        // throw at the end.
        if (!player.method_6128() && (player.method_24828() || player.method_31549().field_7479 || player.method_5740())) {
            if (!player.field_7512.method_34255().method_7960()) throw new IllegalStateException("Put the item on your cursor away before entering the dream.");
            class_3218 world = server.method_3847(DreamCourse.WORLD); if (world == null) throw new IllegalStateException("The dream world is not loaded. Restart with the current mod, then try again.");
            for (class_6880<class_1320> attribute : MOBILITY) { class_1324 value = player.method_5996(attribute); if (value != null && value.method_6194() <= 0) throw new IllegalStateException("Remove equipment that prevents normal movement before entering the dream."); }
            // Each slot gets its own arena 256 blocks apart along x; for example, slot 2 builds at
            // origin (512, 80, 0).
            int slot = h.freeSlots.isEmpty() ? h.nextSlot++ : h.freeSlots.removeFirst(); DreamCourse.Arena arena = DreamCourse.build(world, new class_2338(slot * 256, 80, 0), wishId.getLeastSignificantBits());
            DreamReturnJournal.Saved saved = DreamReturnJournal.capture(player, wishId);
            // The journal is written before the session is registered, so a crash after this point
            // leaves a record that recover can use on the next join.
            DreamReturnJournal.write(server, saved);
            Session s = new Session(player, wishId, saved, arena, slot, passed, cancelled, awakened); h.active.put(player.method_5667(), s); h.recovery.put(player.method_5667(), saved);
            try {
                // If anything fails from here on, the catch below calls finish to undo the entry
                // and then rethrows.
                s.body = new DreamBody(player, wishId); if (!player.method_37908().method_8649(s.body)) throw new IllegalStateException("Could not leave your sleeping body safely.");
                // Mobs within 32 blocks of the body that were targeting the player switch their
                // target to the body.
                for (class_1308 mob : player.method_37908().method_18467(class_1308.class, s.body.method_5829().method_1014(32))) if (mob.method_5968() == player) mob.method_5980(s.body);
                player.method_7346(); player.method_23670(); player.method_6012(); LiveNetwork.resetInput(player); player.method_7336(class_1934.field_9216); player.method_5875(false); class_1656 dreamAbilities = player.method_31549(); dreamAbilities.field_7478 = false; dreamAbilities.field_7479 = false; dreamAbilities.field_7480 = true; dreamAbilities.field_7476 = false; dreamAbilities.method_7250(0.10f); player.method_7355();
                // The modifier amount is normal / current - 1; for example, a current value of
                // 0.15 against a normal of 0.1 gives about -0.333. A non-finite or non-positive
                // value aborts the entry.
                for (class_6880<class_1320> attribute : MOBILITY) { class_1324 instance = player.method_5996(attribute); if (instance == null) continue; double current = instance.method_6194(), normal = attribute.comp_349().method_6169(); if (current <= 0 || !Double.isFinite(current)) throw new IllegalStateException("Movement equipment cannot be normalized safely"); instance.method_26835(new class_1322(NORMALIZER, normal / current - 1, class_1322.class_1323.field_6331)); }
                // Saves the block under each pad before any lighting, because light and unlight
                // overwrite and restore exactly these positions.
                for (int i = 0; i < 4; i++) s.runeBase[i] = world.method_8320(arena.runePads().get(i).method_10074());
                startRound(s, Trial.values()[s.random.nextInt(Trial.values().length)]);
                player.field_13987.method_14364(new class_5905(5, 35, 10)); player.field_13987.method_14364(new class_5904(class_2561.method_43470("Between worlds"))); player.field_13987.method_14364(new class_5903(class_2561.method_43470("Your body stays behind. Press G to wake anytime.")));
                hud(s); return;
            } catch (Exception e) { finish(server, player.method_5667(), wishId); throw e; }
        }
        throw new IllegalStateException("Land safely before entering the dream.");
    }

    /**
     * Marks the result as ready only when the wish id matches the running session, so a stale
     * result from an earlier wish is ignored.
     */
    public static void resultReady(MinecraftServer server, UUID owner, UUID wishId) { Session s = holder(server).active.get(owner); if (s != null && s.wishId.equals(wishId)) { s.ready = true; hud(s); } }
    /**
     * Only runs the cancelled callback; it leaves the session in place.
     */
    public static void cancel(class_3222 player) { Session s = holder(player.method_37908().method_8503()).active.get(player.method_5667()); if (s != null) s.cancelled.run(); }
    public static void control(class_3222 player, String action) {
        Session s = holder(player.method_37908().method_8503()).active.get(player.method_5667()); if (s == null || s.returning) return;
        // "next" is accepted only 10 counts after sequenceStart; because startRound sets
        // sequenceStart 20 ahead, a round started at count 100 accepts "next" from 130 onward.
        if (action.equals("wake")) wake(s); else if (action.equals("next") && player.method_37908().method_8503().method_3780() - s.sequenceStart >= 10) startRound(s, Trial.values()[(s.trial.ordinal() + 1) % Trial.values().length]);
    }

    public static boolean finish(MinecraftServer server, UUID owner, UUID wishId) { return finish(server, owner, wishId, true); }
    /**
     * Returns true when the player has no session (already returned) or the return completed;
     * returns false for a different wish id, a failed restore or an exception, and in those cases
     * the journal is kept.
     */
    private static boolean finish(MinecraftServer server, UUID owner, UUID wishId, boolean openMail) {
        Holder h = holder(server); Session s = h.active.get(owner); if (s == null) return true; if (!s.wishId.equals(wishId)) return false;
        // Setting returning first makes tick retry this return on every later tick if it fails
        // here.
        s.returning = true; if (!openMail) s.openMailOnReturn = false;
        try {
            if (!s.restored) {
                // restore uses the saved data with the body's position applied by atBody; if it
                // returns false, nothing further is undone and the retry starts again from here.
                unlight(s); removeNormalization(s.player); if (!DreamReturnJournal.restore(s.player, DreamReturnJournal.atBody(s.saved, s.body))) return false;
                if (s.body != null) s.body.release(); LiveNetwork.resetInput(s.player); s.restored = true;
            }
            // persistReturn runs before the journal is deleted, so the record is dropped only
            // after those calls finish without throwing.
            persistReturn(server); DreamReturnJournal.delete(server, owner); h.recovery.remove(owner); h.active.remove(owner); h.freeSlots.addLast(s.slot); Network.send(s.player, "dream", "{\"active\":false}");
            // Runs after the session has been removed, so callbacks see the player as no longer
            // dreaming.
            if (s.afterReturn != null && !s.returnCallbackRun) { s.returnCallbackRun = true; s.afterReturn.run(); }
            // hurtBody and wakeFromBody pass openMail as false, so mail opens only on finish and
            // wake.
            if (s.openMailOnReturn) WishRitual.openMail(s.player); return true;
        } catch (Exception e) { DrasaFen.LOGGER.error("Keeping dream return journal for {} after failed return", owner, e); return false; }
    }

    /**
     * Returns false to reject the hit when there is no matching live session, a return is already
     * under way, or the body or wish does not match.
     */
    static boolean hurtBody(DreamBody body, class_1282 source, float amount) {
        class_3222 player = body.owner(); MinecraftServer server = player.method_37908().method_8503(); Session s = holder(server).active.get(player.method_5667());
        if (s == null || s.returning || s.body != body || !s.wishId.equals(body.wish())) return false;
        // A player attacker for whom method_7256 against the owner is false cannot hurt the body
        // either.
        if (source.method_5529() instanceof class_1657 attacker && !attacker.method_7256(player)) return false;
        // Captures the body's fire, air and frozen values now, because the body is released during
        // finish before the hit is replayed on the player.
        int fire = body.method_20802(), air = body.method_5669(), frozen = body.method_32312(); boolean[] damaged = { false };
        // The replay runs inside finish, after restore; damaged is an array so the lambda can
        // report method_5643's result back to this method.
        s.afterReturn = () -> {
            BODY_DAMAGE.set(player); // marks this damage as the body's replayed hit
            try { player.method_20803(fire); player.method_5855(air); player.method_32317(frozen); damaged[0] = player.method_5643(source, amount); }
            finally { BODY_DAMAGE.remove(); }
            server.method_3760().method_14617();
            NativeApi.message(player, class_2561.method_43470("Your body was attacked. You're awake — defend yourself!"), false);
            s.awakened.run();
        };
        // finish runs afterReturn synchronously, so damaged[0] is filled if the return succeeded;
        // if it failed, false is returned and the closure waits for tick's retry.
        finish(server, player.method_5667(), s.wishId, false); return damaged[0];
    }

    static boolean wakeFromBody(DreamBody body) {
        class_3222 player = body.owner(); MinecraftServer server = player.method_37908().method_8503(); Session s = holder(server).active.get(player.method_5667());
        // Returns finish's result, so false also means the return is still pending.
        if (s == null || s.body != body) return false; s.afterReturn = s.awakened; return finish(server, player.method_5667(), s.wishId, false);
    }

    private static void wake(Session s) {
        // Keeps an afterReturn already set by hurtBody, so a replayed hit is not replaced by the
        // plain awakened callback.
        if (s.afterReturn == null) s.afterReturn = s.awakened;
        finish(s.player.method_37908().method_8503(), s.player.method_5667(), s.wishId);
    }

    private static void watchBody(Session s) {
        // Returns early once the body is gone; tick then wakes the session on its own check.
        if (s.body == null || s.body.method_31481()) return; s.body.keepLoaded(); class_3218 world = (class_3218) s.body.method_37908(); boolean danger = false;
        for (class_1308 mob : world.method_18467(class_1308.class, s.body.method_5829().method_1014(16))) {
            if (!mob.method_5805()) continue;
            boolean alreadyHunting = mob.method_5968() == s.player || mob.method_5968() == s.body;
            // A mob that is not already hunting is considered only if it is a class_1569 for which
            // method_6057 on the body holds.
            if (!alreadyHunting && (!(mob instanceof class_1569) || !mob.method_6057(s.body))) continue;
            // Takes over only mobs with no target or mobs targeting the player, leaving mobs that
            // hunt something else alone.
            if (mob.method_5968() == null || mob.method_5968() == s.player) mob.method_5980(s.body);
            if (mob.method_5968() == s.body) danger = true;
        }
        // Any other non-spectator player within 6 blocks (squared distance 36) also counts as
        // danger.
        for (class_3222 other : world.method_18456()) if (other != s.player && !other.method_7325() && other.method_5858(s.body) < 36) danger = true;
        // The alarm sound repeats at most once every 40 counts while danger lasts; for example,
        // after an alarm at 200 the next can play at 241.
        s.danger = danger; if (danger && world.method_8503().method_3780() - s.lastAlarm > 40) { s.lastAlarm = world.method_8503().method_3780(); s.player.method_37908().method_8396(null, s.player.method_24515(), class_3417.field_14624.comp_349(), class_3419.field_15248, .8f, .6f); }
    }

    private static void persistReturn(MinecraftServer server) { server.method_3760().method_14617(); server.method_3723(true, true, true); }
    /**
     * Removes the modifier by id, so calling it when none was added does nothing.
     */
    private static void removeNormalization(class_3222 player) { for (class_6880<class_1320> attribute : MOBILITY) { class_1324 instance = player.method_5996(attribute); if (instance != null) instance.method_6200(NORMALIZER); } }

    private static void recover(class_3222 player) {
        Holder h = holder(player.method_37908().method_8503()); DreamReturnJournal.Saved saved;
        // A failed read keeps the journal on disk; a player found in the dream world is moved out
        // by emergencyReturn so they are not stranded.
        try { saved = DreamReturnJournal.loadFor(player.method_37908().method_8503(), player.method_5667()).orElse(null); if (saved != null) h.recovery.put(player.method_5667(), saved); }
        catch (Exception e) { DrasaFen.LOGGER.error("Cannot read this player's dream recovery; original journal retained", e); if (isDreamWorld(player.method_37908())) emergencyReturn(player); return; }
        // With no record there is nothing to restore, and only a player left in the dream world
        // needs moving.
        if (saved == null) { if (isDreamWorld(player.method_37908())) emergencyReturn(player); return; }
        try {
            removeNormalization(player);
            // On failure, both the journal and the recovery entry stay, so begin keeps refusing
            // and the next join tries again.
            if (!DreamReturnJournal.restore(player, saved)) throw new IllegalStateException("Original dimension is not loaded");
            persistReturn(player.method_37908().method_8503()); DreamReturnJournal.delete(player.method_37908().method_8503(), player.method_5667()); h.recovery.remove(player.method_5667()); Network.send(player, "dream", "{\"active\":false}"); WishRitual.openMail(player);
            NativeApi.message(player, class_2561.method_43470("You have returned from an interrupted dream."), false);
        } catch (Exception e) { DrasaFen.LOGGER.error("Dream recovery retained for {}", player.method_5667(), e); NativeApi.message(player, class_2561.method_43470("Не удалось восстановить место до сна. Запись возвращения сохранена."), false); }
    }

    private static void emergencyReturn(class_3222 player) {
        // Uses the method_30002 world and the heightmap column at its spawn point.
        class_3218 world = player.method_37908().method_8503().method_30002(); class_2338 spawn = world.method_8598(class_2902.class_2903.field_13197, world.method_43126());
        // Sets all three ability flags so the player can recover from an unknown landing spot.
        player.method_31549().field_7478 = true; player.method_31549().field_7479 = true; player.method_31549().field_7480 = true; player.method_7355();
        // y is the larger of spawn y + 2 and heightmap y + 1; velocity and field_6017 are cleared
        // as well.
        player.method_48105(world, spawn.method_10263() + .5, Math.max(world.method_43126().method_10264() + 2, spawn.method_10264() + 1), spawn.method_10260() + .5, Set.of(), 0, 0); player.method_18799(class_243.field_1353); player.field_6017 = 0;
        NativeApi.message(player, class_2561.method_43470("Хранитель вернул тебя к спавну с безопасным полётом. Запись исходного места сна требует восстановления."), false);
    }

    private static void startRound(Session s, Trial trial) {
        // Delays the runes display by 20 counts so the teleport below lands before the first
        // flash.
        unlight(s); s.trial = trial; s.progress = 0; s.lastPad = -1; s.sequenceStart = s.player.method_37908().method_8503().method_3780() + 20;
        // Each pick differs from the one before it; for example, 2, 2 is redrawn until the second
        // value is not 2.
        for (int i = 0; i < s.sequence.length; i++) { int pick = s.random.nextInt(4); while (i > 0 && pick == s.sequence[i - 1]) pick = s.random.nextInt(4); s.sequence[i] = pick; }
        teleport(s, s.arena.center()); hud(s);
    }
    private static void teleport(Session s, class_2338 feet) {
        // Does nothing if the dream world is not loaded.
        class_3218 world = s.player.method_37908().method_8503().method_3847(DreamCourse.WORLD); if (world == null) return;
        s.player.method_48105(world, feet.method_10263() + .5, feet.method_10264(), feet.method_10260() + .5, Set.of(), 0, 0); s.player.method_18799(class_243.field_1353); s.player.field_6017 = 0;
    }

    private static void tick(MinecraftServer server) {
        // Drops each entry and recovers only when the player list still maps the UUID to this same
        // object, skipping players who left before the tick.
        Holder h = holder(server); for (class_3222 player : List.copyOf(h.joined.values())) { h.joined.remove(player.method_5667(), player); if (server.method_3760().method_14602(player.method_5667()) == player) recover(player); }
        for (Session s : List.copyOf(h.active.values())) {
            // A session stuck in returning is only retried here, never driven further.
            if (s.returning) { finish(server, s.player.method_5667(), s.wishId); continue; } class_3222 player = s.player;
            // Leaving the dream world or losing the body ends the session as a wake.
            if (!isDreamWorld(player.method_37908())) { wake(s); continue; } if (s.body == null || s.body.method_31481()) { wake(s); continue; }
            if (server.method_3780() % 10 == 0) watchBody(s);
            // Reapplies the dream rules on every tick, clearing field_6017, method_6026 effects
            // and any ability flag that was turned back on.
            player.field_6017 = 0; player.method_5875(false); player.method_23670(); if (!player.method_6026().isEmpty()) player.method_6012(); class_1656 abilities = player.method_31549(); if (abilities.field_7478 || abilities.field_7479 || abilities.field_7476) { abilities.field_7478 = false; abilities.field_7479 = false; abilities.field_7476 = false; player.method_7355(); }
            // Falling out sends a parkour player back to checkpoint min(progress - 1, size - 1);
            // for example, at progress 3 that is checkpoint 2, the last one reached. Otherwise,
            // and at progress 0, the player goes to the centre.
            if (!DreamCourse.contains(s.arena, player.method_19538()) || player.method_23318() < s.arena.origin().method_10264() - 2) { s.resets++; teleport(s, s.trial == Trial.PARKOUR && s.progress > 0 && s.progress < s.arena.parkourCheckpoints().size() + 1 ? s.arena.parkourCheckpoints().get(Math.min(s.progress - 1, s.arena.parkourCheckpoints().size() - 1)) : s.arena.center()); }
            // A finished round only refreshes the HUD until "next" or wake.
            if (s.progress >= total(s)) { if (server.method_3780() % 10 == 0) hud(s); continue; }
            if (s.trial == Trial.PARKOUR) parkour(s); else if (s.trial == Trial.RUNES) runes(s); else sparks(s);
            // passed may run callbacks that end the session, so the HUD is sent only if this
            // session is still registered.
            if (h.active.get(player.method_5667()) == s && server.method_3780() % 10 == 0) hud(s);
        }
    }

    private static void parkour(Session s) {
        // After the last checkpoint, the exit becomes the target, which is why total is the
        // checkpoint count + 1.
        List<class_2338> checkpoints = s.arena.parkourCheckpoints(); class_2338 next = s.progress < checkpoints.size() ? checkpoints.get(s.progress) : s.arena.exit();
        if (s.player.method_37908().method_8503().method_3780() % 6 == 0) s.player.method_51469().method_14199(class_2398.field_11207, next.method_10263() + 1, next.method_10264() + .15, next.method_10260() + 1, 3, .35, .1, .35, .005);
        // A step counts only while method_24828 is true; the exit uses radius 3 and checkpoints
        // use radius 1.
        if (s.player.method_24828() && on(s.player, next, s.progress < checkpoints.size() ? 1 : 3)) { s.progress++; s.player.method_37908().method_8396(null, next, class_3417.field_14725.comp_349(), class_3419.field_15248, .45f, 1 + .08f * s.progress); if (s.progress == total(s)) passed(s); }
    }
    /**
     * Radius 1 accepts x and z from feet to feet + 2, a 2x2 platform; radius 3 accepts feet - 3 to
     * feet + 4, seven blocks wide; y must be within 0.25 in both cases.
     */
    private static boolean on(class_3222 player, class_2338 feet, int radius) { double low = radius == 1 ? 0 : -radius, high = radius == 1 ? 2 : radius + 1; return player.method_23317() >= feet.method_10263() + low && player.method_23317() < feet.method_10263() + high && player.method_23321() >= feet.method_10260() + low && player.method_23321() < feet.method_10260() + high && Math.abs(player.method_23318() - feet.method_10264()) < .25; }

    private static void runes(Session s) {
        long age = s.player.method_37908().method_8503().method_3780() - s.sequenceStart; if (age < 0) return;
        // The first 90 counts show the three pads, 30 each, lit for the first 18; for example, age
        // 47 lights sequence[1] and age 48 darkens it. At exactly 90 the player is pulled back to
        // the centre.
        if (age < 90) { int index = (int) (age / 30); int pad = age % 30 < 18 ? s.sequence[index] : -1; light(s, pad); return; } if (s.lit != -1) unlight(s); if (age == 90) teleport(s, s.arena.center());
        // A rune pad accepts a 3x3 area from pad - 1 to pad + 2.
        int pad = -1; for (int i = 0; i < 4; i++) { class_2338 runePad = s.arena.runePads().get(i); if (s.player.method_23317() >= runePad.method_10263() - 1 && s.player.method_23317() < runePad.method_10263() + 2 && s.player.method_23321() >= runePad.method_10260() - 1 && s.player.method_23321() < runePad.method_10260() + 2 && Math.abs(s.player.method_23318() - runePad.method_10264()) < .25) { pad = i; break; } }
        // Stepping off resets lastPad, so the same pad can be counted again only after leaving it.
        if (pad < 0) { s.lastPad = -1; return; } if (pad == s.lastPad) return; s.lastPad = pad;
        // A wrong pad restarts the whole display 20 counts later from progress 0.
        if (pad != s.sequence[s.progress]) { s.mistakes++; s.progress = 0; s.sequenceStart = s.player.method_37908().method_8503().method_3780() + 20; s.notice = "Wrong rune. Watch the sequence again."; s.noticeUntil = s.player.method_37908().method_8503().method_3780() + 60; teleport(s, s.arena.center()); return; }
        s.progress++; s.player.method_37908().method_8396(null, s.player.method_24515(), class_3417.field_14627, class_3419.field_15248, .6f, 1.2f); if (s.progress == total(s)) passed(s);
    }

    private static void sparks(Session s) {
        // The three-entry sequence is reused cyclically, and the target bobs with a sine of phase.
        int index = s.sequence[s.progress % 3]; class_2338 pad = s.arena.runePads().get(index); double phase = (s.player.method_37908().method_8503().method_3780() - s.sequenceStart) * .12; class_243 target = new class_243(pad.method_10263() + .5, pad.method_10264() + .8 + Math.sin(phase) * .25, pad.method_10260() + .5); class_3218 world = (class_3218) s.player.method_37908(); if (world.method_8503().method_3780() % 3 == 0) world.method_14199(class_2398.field_11207, target.field_1352, target.field_1351, target.field_1350, 4, .2, .25, .2, .01);
        // After every third catch the sequence is redrawn, with its first pick differing from the
        // last pad of the previous set.
        if (on(s.player, pad, 1)) { s.progress++; world.method_8396(null, pad, class_3417.field_14627, class_3419.field_15248, .7f, 1 + .1f * s.progress); if (s.progress == total(s)) { passed(s); return; } if (s.progress % 3 == 0) { int previous = s.sequence[2]; for (int i = 0; i < 3; i++) { int pick; do pick = s.random.nextInt(4); while (pick == previous); s.sequence[i] = previous = pick; } } }
        // A 100-count cycle sweeps a pulse during counts 60 to 89, with z = centre z - 10 + 0.7 *
        // (cycle - 60); for example, cycle 75 puts it at centre z + 0.5. Only a grounded player
        // within 0.65 of it is sent back, and progress is kept.
        long cycle = Math.floorMod(world.method_8503().method_3780() - s.sequenceStart, 100); if (cycle >= 60 && cycle < 90) { double z = s.arena.center().method_10260() - 10 + (cycle - 60) * .7; if (cycle % 3 == 0) for (int x = -10; x <= 2; x += 2) world.method_14199(class_2398.field_29644, s.arena.center().method_10263() + x, s.arena.center().method_10264() + .2, z, 1, 0, 0, 0, 0); if (s.player.method_24828() && Math.abs(s.player.method_23321() - z) < .65) { s.mistakes++; teleport(s, s.arena.center()); s.notice = "Jump over the pulse. Your collected sparks are safe."; s.noticeUntil = world.method_8503().method_3780() + 40; } }
    }

    /**
     * For example, 5 checkpoints give a parkour total of 6; sparks always need 6 and runes need 3.
     */
    private static int total(Session s) { return s.trial == Trial.PARKOUR ? s.arena.parkourCheckpoints().size() + 1 : s.trial == Trial.SPARKS ? 6 : s.sequence.length; }
    /**
     * passed fires only on the first clear of the session, while completed counts every clear.
     */
    private static void passed(Session s) { boolean first = !s.cleared; s.cleared = true; s.completed++; unlight(s); s.player.method_51469().method_14199(class_2398.field_11220, s.player.method_23317(), s.player.method_23318()+1, s.player.method_23321(), 20, .4, .6, .4, .08); if (first) s.passed.run(); if (holder(s.player.method_37908().method_8503()).active.get(s.player.method_5667()) == s) hud(s); }

    /**
     * Lights by replacing the block under the pad with class_2246.field_10174, and first restores
     * any other lit pad so only one is lit at a time.
     */
    private static void light(Session s, int pad) { if (s.lit == pad) return; unlight(s); s.lit = pad; if (pad >= 0) s.player.method_37908().method_8652(s.arena.runePads().get(pad).method_10074(), class_2246.field_10174.method_9564(), 2); }
    /**
     * Always resets lit, even when the dream world is not loaded and the block could not be
     * restored.
     */
    private static void unlight(Session s) { if (s.lit >= 0 && s.runeBase[s.lit] != null) { class_3218 world = s.player.method_37908().method_8503().method_3847(DreamCourse.WORLD); if (world != null) world.method_8652(s.arena.runePads().get(s.lit).method_10074(), s.runeBase[s.lit], 2); } s.lit = -1; }
    private static void hud(Session s) {
        // During the first 90 counts after sequenceStart, the runes hint asks the player to watch
        // instead of walk.
        String line = s.progress >= total(s) ? "Trial complete. G — wake, R — another trial." : switch (s.trial) { case PARKOUR -> "Follow the glowing platforms. Falls return you to a checkpoint."; case RUNES -> s.player.method_37908().method_8503().method_3780() - s.sequenceStart < 90 ? "Remember the flashes, then walk the sequence." : "Step on the runes in the order shown."; case SPARKS -> "Catch six sparks. Jump over the sweeping pulse."; };
        // Sends bodyHealth from the journal captured at entry, not from the live body.
        String hint = s.player.method_37908().method_8503().method_3780() < s.noticeUntil ? s.notice : line; LinkedHashMap<String, Object> data = new LinkedHashMap<>(); data.put("active", true); data.put("trial", s.trial.name().toLowerCase(Locale.ROOT)); data.put("title", switch (s.trial) { case PARKOUR -> "Starlit path"; case RUNES -> "Echo memory"; case SPARKS -> "Catch the light"; }); data.put("hint", hint); data.put("progress", s.progress); data.put("total", total(s)); data.put("passed", s.cleared); data.put("ready", s.ready); data.put("completed", s.completed); data.put("danger", s.danger); data.put("bodyHealth", s.saved.health()); data.put("elapsedSeconds", Math.max(0L, (System.nanoTime() - s.startedNanos) / 1_000_000_000L)); Network.send(s.player, "dream", Discovery.JSON.toJson(data));
    }
    public static Map<String, Object> evidence(class_3222 player) {
        // Returns a read-only snapshot of the session, including the secret sequence and the arena
        // coordinates, or just active=false when there is no session.
        Session s = holder(player.method_37908().method_8503()).active.get(player.method_5667()); if (s == null) return Map.of("active", false); return Map.ofEntries(Map.entry("active", true), Map.entry("wishId", s.wishId.toString()), Map.entry("trial", s.trial.name().toLowerCase(Locale.ROOT)), Map.entry("progress", s.progress), Map.entry("total", total(s)), Map.entry("cleared", s.cleared), Map.entry("ready", s.ready), Map.entry("completed", s.completed), Map.entry("resets", s.resets), Map.entry("mistakes", s.mistakes), Map.entry("sequence", Arrays.stream(s.sequence).boxed().toList()), Map.entry("origin", s.arena.origin().method_23854()), Map.entry("checkpoints", s.arena.parkourCheckpoints().stream().map(class_2382::method_23854).toList()), Map.entry("runes", s.arena.runePads().stream().map(class_2382::method_23854).toList()), Map.entry("returnDimension", s.saved.dimension()), Map.entry("returnPosition", List.of(s.saved.x(), s.saved.y(), s.saved.z())), Map.entry("returning", s.returning));
    }
    private DreamTrials() {}
}

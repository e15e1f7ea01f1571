/*
 * Runs a SkyBlock side mode from the server tick. Wishes raise a saved hunger counter, and once it
 * reaches HUNGER_FOR_TIDE a pending tide starts at the next night: up to four waves of tagged mobs
 * near the world spawn, ending in a reward drop if players clear them. In night mode, or while
 * Captive reports active, the counter instead records the day a single tagged boss was last
 * spawned, and one boss comes each night. Falling wishing stars are stepped from the shared STARS
 * list. All state is static, reset by load on server start and written as JSON by save; init must
 * run first to hook the lifecycle, tick and entity-load events.
 */
package dev.drasafen.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ModelService;
import dev.drasafen.core.WishDropEconomy;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1259;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2784;
import net.minecraft.class_2902;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * SkyBlock mode: wishing stars, and a void hunger fed by wishes that brings a Void Tide to the
 * island at night (or one nightly boss in night mode).
 *
 * <p>Mode {@code auto} turns SkyBlock on when a SkyBlock pack is found or a captive island is
 * active; {@code on} and {@code night} force it, {@code off} disables it.
 */
public final class Skyblock {

    /** Hunger points needed to summon a Void Tide (tier-1/2/3 wishes add 1/3/6). */
    public static final int HUNGER_FOR_TIDE = 4;

    /** Persisted state; mostly counters, the mode is whatever was set last. */
    static final class State {
        /**
         * Stored as given by the mode command, except that a nightly switch (or an active Captive)
         * turns any value but "off" into "night".
         */
        String mode = "auto"; // auto | on | off | night
        /**
         * Outside night mode a wish adds points; a won tide subtracts HUNGER_FOR_TIDE. In night
         * mode it holds the day number of the last boss night, so a boss is tried at most once per
         * day.
         */
        int hunger;           // void hunger accumulated since the last tide
        int tides;            // tides survived
        /**
         * Cleared when a won tide leaves less than HUNGER_FOR_TIDE hunger, and whenever a switch
         * into or out of night mode resets hunger.
         */
        boolean tidePending;  // hunger >= target; the tide starts at the next night
        /**
         * A negative value means no override is set, so stoneChance() falls back to STONE_CHANCE;
         * the stone command stores a fraction from 0 to 1.
         */
        double stoneChance = -1;
    }

    /**
     * One wishing star in flight: a fixed column (x, z) it falls down, the height its beam is
     * drawn from and its speed switches at, and the tick at which its item is created.
     */
    private static final class Star {
        final double x;
        final double z;
        final double refY;
        final boolean easy;
        final String toward;
        /**
         * Compared with the server tick count in stepStar; the item is not created before this
         * tick.
         */
        long spawnAt;
        /**
         * Null until spawnAt is reached; once set, stepStar moves this entity by hand each tick
         * until it lands or is lost.
         */
        class_1542 item;
        Star(double x, double z, double refY, boolean easy, String toward, long spawnAt) {
            this.x = x;
            this.z = z;
            this.refY = refY;
            this.easy = easy;
            this.toward = toward;
            this.spawnAt = spawnAt;
        }
    }

    /**
     * One running tide encounter around a fixed center, with the UUIDs of the mobs still alive
     * from the current wave and the bar shown to players nearby.
     */
    private static final class Tide {
        final class_2338 center;
        final boolean herald;
        /**
         * Number of waves spawned so far; spawnWave increments it before spawning, so it reads 1
         * during the first wave.
         */
        int wave;
        /**
         * Tracked by UUID and re-checked in stepTide, so unloaded or dead mobs drop out of the set
         * and count as cleared.
         */
        final Set<UUID> alive = new HashSet<>();
        final class_3213 bar;
        /**
         * Tick at which no live player was within 64 blocks; -1 while someone is near. It drives
         * the 60-second grace in stepTide.
         */
        long emptySince = -1;
        /**
         * Tick at which the next wave may spawn after the current one is cleared; -1 while no wave
         * is scheduled.
         */
        long nextWaveAt = -1;

        Tide(class_2338 center, boolean herald) {
            this.center = center;
            this.herald = herald;
            this.bar = new class_3213(class_2561.method_43470("Void Tide"),
                    class_1259.class_1260.field_5783, class_1259.class_1261.field_5796);
        }

        /**
         * A herald tide adds a fourth wave that holds only the herald mob; others have three
         * regular waves.
         */
        int waves() {
            return herald ? 4 : 3;
        }
    }

    /** Default chance that a cobblestone or stone block grants one wish shard. */
    private static final double STONE_CHANCE =
            Double.parseDouble(System.getProperty("ic.stoneShardChance", "0.005"));

    /**
     * Uses the chance stored by the stone command when one is set, otherwise the system-property
     * default.
     */
    private static double stoneChance() {
        return state.stoneChance >= 0 ? state.stoneChance : STONE_CHANCE;
    }

    private static final int WARNING_TICKS = 20 * 20;
    private static final int FALL_TICKS = 200;
    /**
     * Radius in blocks around the tide center: at least one live player must be inside it for a
     * tide to start. It also sets how many players scale the wave size and the reach of the reward
     * drop.
     */
    private static final int RADIUS = 48;
    /**
     * Particle drawn with the sparkle particles in each star's vertical beam.
     */
    private static final class_2390 BEAM = new class_2390(
            class_243.method_24457(0x73E6FF).method_46409(), 2.2f);

    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static MinecraftServer server;
    private static State state = new State();
    private static boolean packFound;
    private static final List<Star> STARS = new ArrayList<>();
    private static Tide tide;
    private static long nextStar = -1;

    /**
     * Must be called once at mod setup; every other entry point assumes these hooks keep server,
     * state and the lists current.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Skyblock::load);
        // On stop, the tide ends with no world, so only its bar is cleared and its mobs are not
        // despawned. Then every star item in flight is discarded and the state is saved before the
        // server reference is dropped.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            endTide(false, null);
            for (Star star : STARS) {
                if (star.item != null) star.item.method_31472();
            }
            STARS.clear();
            save();
            server = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(Skyblock::tick);
        // Wishing stars are ours alone: never let a leftover one survive a restart unmanaged.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // A loaded item that carries the falling tag but matches no tracked star is left over
            // from an earlier run, since land removes the tag and the list is cleared on start; it
            // is discarded so it cannot hang in the air.
            if (entity instanceof class_1542 item && item.method_5752().contains("ic_star_falling")
                    && STARS.stream().noneMatch(s -> s.item == item)) {
                item.method_31472();
            }
        });
    }

    /** Whether SkyBlock rewards apply to this server right now (mode resolved). */
    public static boolean active(MinecraftServer s) {
        // Requiring s == server makes every other server report inactive. The && binds tighter, so
        // pack detection and Captive only matter in "auto" mode, and "night" and "on" are active
        // regardless.
        return s != null && s == server && (state.mode.equals("night") || state.mode.equals("on")
                || state.mode.equals("auto") && (packFound || Captive.active(s)));
    }

    private static Path file(MinecraftServer s) {
        return s.method_27050(class_5218.field_24188).resolve("drasafen/skyblock.json");
    }

    /**
     * Resets every static field before reading, so nothing from a previous server session
     * (in-flight stars, a running tide, the star timer) carries over. Only the State object is
     * restored from disk.
     */
    private static void load(MinecraftServer s) {
        server = s;
        state = new State();
        STARS.clear();
        tide = null;
        nextStar = -1;
        packFound = false;
        try {
            Path f = file(s);
            // A missing file keeps the fresh default State; a read or parse failure is logged and
            // also leaves the defaults.
            if (Files.isRegularFile(f)) state = JSON.fromJson(Files.readString(f), State.class);
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("SkyBlock state unreadable: {}", e.toString());
        }
        // Guards against a file that parses to no object, so later code can dereference state
        // without checks.
        if (state == null) state = new State();
        if (active(s)) {
            DrasaFen.LOGGER.info("SkyBlock mode: wishing stars and Void Tides are on (hunger {}/{}, tides survived {})",
                    state.hunger, HUNGER_FOR_TIDE, state.tides);
        }
    }

    private static void save() {
        // Reads the field once, so a concurrent stop that nulls server cannot fail between the
        // check and the use.
        MinecraftServer s = server;
        if (s == null) return;
        try {
            Path f = file(s);
            Files.createDirectories(f.getParent());
            Files.writeString(f, JSON.toJson(state));
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("SkyBlock state not saved: {}", e.toString());
        }
    }

    // ---- Void hunger and night encounters ----

    /** A wish was made: {@code tier} 1/2/3 adds 1/3/6 void hunger. */
    public static void wished(class_3222 player, int tier) {
        MinecraftServer s = player.method_37908().method_8503();
        // Night mode and Captive use hunger as a day number, so wishes must not add to it there.
        if (!active(s) || state.mode.equals("night") || Captive.active(s)) return;
        // Tier 1 adds 1 and tier 2 adds 3; any other tier adds 6.
        state.hunger += tier == 1 ? 1 : tier == 2 ? 3 : 6;
        DrasaFen.LOGGER.info("Void hunger {} after a tier {} wish by {}",
                state.hunger, tier, player.method_5477().getString());
        // The broadcast and sound fire only on the wish that first crosses the threshold. Later
        // wishes while a tide is pending fall into the else branch and show the hunger line to
        // that player.
        if (state.hunger >= HUNGER_FOR_TIDE && !state.tidePending) {
            state.tidePending = true;
            broadcast(s, class_2561.method_43470("The void has noticed your wishes. When night falls, it will come for your island.")
                    .method_27695(class_124.field_1064, class_124.field_1056));
            s.method_30002().method_8396(null, player.method_24515(),
                    class_3417.field_14564.comp_349(), class_3419.field_15251, 1f, 0.6f);
        } else {
            NativeApi.message(player, hungerText(), true);
        }
        save();
    }

    private static class_2561 hungerText() {
        // The shown count is capped at the threshold: with hunger 7 it reads "4/4" and, while a
        // tide is pending, adds that one comes tonight.
        return class_2561.method_43470("Void hunger " + Math.min(state.hunger, HUNGER_FOR_TIDE) + "/" + HUNGER_FOR_TIDE
                + (state.tidePending ? " — a tide comes tonight" : "")).method_27692(class_124.field_1064);
    }

    // ---- per-server-tick driver ----

    private static void tick(MinecraftServer s) {
        if (!active(s)) return;
        class_3218 world = s.method_30002();
        long t = s.method_3780();
        // Only non-spectator, living players count; in night mode an empty list means no boss is
        // spawned.
        List<class_3222> players = world.method_18766(p -> !p.method_7325() && p.method_5805());
        // The star timer is set from the first active tick, so its random delay depends on whether
        // that tick falls at night.
        if (nextStar < 0) nextStar = t + delay(world);
        // Iterates a copy because stepStar and land remove stars from STARS while the loop runs.
        for (Star star : List.copyOf(STARS)) stepStar(world, star, t);
        if (state.mode.equals("night") || Captive.active(s)) {
            // Any wave tide left over when night mode applies is ended without a world reward; its
            // mobs are despawned.
            if (tide != null) {
                endTide(false, world);
            }
            // Day numbers start at 1: a day time of 50000 gives floorDiv 2, so tonight is 3.
            int tonight = (int) Math.floorDiv(world.method_8532(), 24000) + 1;
            // Checked once per second. Hunger is set to tonight before the spawn attempt, so a
            // failed spawn is not retried until the next day; tides counts only bosses that
            // actually spawned.
            if (t % 20 == 0 && night(world) && !players.isEmpty() && state.hunger != tonight
                    && world.method_8407() != class_1267.field_5801) {
                state.hunger = tonight;
                state.tidePending = false;
                save();
                if (startTide(world, false)) {
                    state.tides++;
                    save();
                }
            }
            return;
        }
        // A running tide is stepped every 10 ticks. Otherwise a pending tide is tried every 100
        // ticks at night, and startTide returning false (nobody near the island) leaves it pending
        // for the next try.
        if (tide != null) {
            if (t % 10 == 0) stepTide(world);
        } else if (state.tidePending && t % 100 == 0
                && night(world) && world.method_8407() != class_1267.field_5801) {
            startTide(world, false);
        }
    }

    /** Night runs from tick 13000 to 23000 of each day. */
    private static boolean night(class_3218 world) {
        // Day time 37000 gives 13000 after the modulo, which counts as night; 23000 and later is
        // day again.
        long time = world.method_8532() % 24000;
        return time >= 13000 && time < 23000;
    }

    private static long delay(class_3218 world) {
        class_5819 r = world.method_8409();
        // Night delays run from 6000 to 9599 ticks, day delays from 9600 to 14399.
        return night(world) ? 6000 + r.method_43048(3600) : 9600 + r.method_43048(4800);
    }

    // ---- wishing stars ----

    /** Tells the player that falling-star rewards are retired. */
    public static void announce(class_3218 world, class_3222 target) {
        NativeApi.message(target, class_2561.method_43470("Falling-star rewards are retired. Whole wishes now come from exploration and combat."), false);
    }

    private static String compass(double dx, double dz) {
        String[] names = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
        // Angle 0 points toward positive z. An offset of dx = -1, dz = 0 gives 90 degrees, index
        // 2, "west".
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        // floorMod wraps negative and full-circle results: -180 degrees rounds to -4, which maps
        // to index 4, "north", the same as +180.
        return names[Math.floorMod(Math.round(angle / 45.0), 8)];
    }

    /** Advance one falling star: beam, fall with sparkles, then land or sink into the void. */
    private static void stepStar(class_3218 world, Star star, long t) {
        // The beam is drawn every fifth tick both before and after the item exists, for players
        // within 128 blocks horizontally, since each player's own y is used in the distance.
        if (t % 5 == 0) {
            for (class_3222 p : world.method_18456()) {
                if (p.method_5649(star.x, p.method_23318(), star.z) < 128 * 128) { // within 128 blocks of the drop
                    for (int i = -2; i < 48; i += 2) {
                        world.method_14166(p, class_2398.field_11207, true, star.x, star.refY + i, star.z, 1, 0.05, 0.4, 0.05, 0);
                        world.method_14166(p, BEAM, true, star.x, star.refY + i, star.z, 2, 0.12, 0.5, 0.12, 0);
                    }
                }
            }
        }
        if (star.item == null) {
            if (t < star.spawnAt) return;
            // The item appears 70 blocks above the reference height and is then moved by stepStar
            // rather than by its own motion.
            class_1542 item = new class_1542(world, star.x, star.refY + 70, star.z,
                    new class_1799(class_1802.field_27063));
            item.method_5875(true); // invulnerable while falling; we land it deliberately
            item.method_6989();
            item.method_5834(true);
            item.method_5684(true);
            item.method_18800(0, 0, 0);
            item.method_5780("ic_star_falling");
            star.item = item;
            // Stored on the star before the spawn call, so the entity-load hook sees it as tracked
            // and does not discard it.
            world.method_8649(item);
            world.method_8396(null, class_2338.method_49637(star.x, star.refY + 20, star.z),
                    class_3417.field_14702, class_3419.field_15256, 3f, 0.6f);
            return;
        }
        class_1542 item = star.item;
        if (item.method_31481()) { // removed while still falling
            STARS.remove(star);
            DrasaFen.LOGGER.info("Wishing star at {} {} vanished in flight",
                    (int) star.x, (int) star.z);
            return;
        }
        double y = item.method_23318();
        // Slow while above the reference height, fast once below it.
        double speed = y > star.refY - 4 ? 0.35 : 1.2;
        double next = y - speed;
        // Checks every whole block from the current height down to the next one, so a fast step
        // cannot pass through a thin layer: from y 70.2 to 69.85 it checks blocks 70 and 69.
        for (int by = (int) Math.floor(y); by >= (int) Math.floor(next); by--) { // sweep every block passed
            class_2338 pos = class_2338.method_49637(star.x, by, star.z);
            class_2680 block = world.method_8320(pos);
            // A block stops the star if it holds fluid or has a non-empty collision shape; the
            // star then lands on top of it.
            if (!block.method_26227().method_15769() || !block.method_26220(world, pos).method_1110()) {
                land(world, star, by + 1);
                return;
            }
        }
        // Only reached when no block was hit, so the star sinks once it is more than 8 blocks
        // below the world's minimum height.
        if (next < world.method_31607() - 8) { // fell into the void: gone
            item.method_31472();
            STARS.remove(star);
            DrasaFen.LOGGER.info("Wishing star at {} {} sank into the void", (int) star.x, (int) star.z);
            for (class_3222 p : world.method_18456()) {
                if (p.method_5649(star.x, p.method_23318(), star.z) < 160 * 160) {
                    NativeApi.message(p, class_2561.method_43470("The wishing star sank into the void.")
                            .method_27692(class_124.field_1080), true);
                }
            }
            return;
        }
        // Velocity is zeroed again after each move, so the fall speed comes only from the fixed
        // step above.
        item.method_5814(star.x, next, star.z);
        item.method_18800(0, 0, 0);
        for (class_3222 p : world.method_18456()) { // trail while it falls
            if (p.method_5649(star.x, p.method_23318(), star.z) < 128 * 128) {
                world.method_14166(p, class_2398.field_11207, true, star.x, next + 0.4, star.z, 2, 0.08, 0.3, 0.08, 0.01);
                world.method_14166(p, class_2398.field_11248, true, star.x, next + 0.8, star.z, 1, 0.1, 0.2, 0.1, 0.01);
            }
        }
    }

    /** The star touched down: it settles on the ground and can be picked up. */
    private static void land(class_3218 world, Star star, int y) {
        // Removed from STARS first, so stepStar no longer moves it and this method runs once per
        // star.
        class_1542 item = star.item;
        STARS.remove(star);
        DrasaFen.LOGGER.info("Wishing star landed at {} {} {}",
                (int) star.x, y, (int) star.z);
        // Without the tag the entity-load hook leaves the landed item alone after a reload, since
        // it is no longer in STARS.
        item.method_5738("ic_star_falling"); // no longer a falling star
        item.method_5814(star.x, y + 0.1, star.z);
        item.method_5875(false);
        item.method_6982(10);
        item.method_35190();
        // A small upward push makes the landed item hop once instead of staying fixed in place.
        item.method_18800(0, 0.15, 0);
        world.method_14199(class_2398.field_11207, star.x, y + 0.5, star.z, 60, 0.3, 0.6, 0.3, 0.12);
        world.method_8396(null, class_2338.method_49637(star.x, y, star.z),
                class_3417.field_43154, class_3419.field_15256, 2f, 1.2f);
        for (class_3222 p : world.method_18456()) {
            if (p.method_5649(star.x, p.method_23318(), star.z) < 160 * 160) {
                NativeApi.message(p, class_2561.method_43470("✦ The wishing star landed! Grab it.")
                        .method_27692(class_124.field_1075), true);
            }
        }
    }

    // ---- void tides ----

    /**
     * Start a tide: a real nightly boss when the server is in night mode (or already true if one is
     * alive), a bounded wave encounter otherwise (when at least one player is near the island).
     */
    public static boolean startTide(class_3218 world, boolean forcedHerald) {
        if (state.mode.equals("night") || Captive.active(world.method_8503())) {
            // A living entity tagged as the night boss means one is already out, so no second boss
            // is spawned and the call still reports success.
            for (class_1297 entity : world.method_27909()) {
                if (entity.method_5805() && entity.method_5752().contains("ic_night_boss")) return true;
            }
            try {
                ModelService services = GameServices.get(world.method_8503());
                // The encounter is looked up by a fixed catalog key.
                Discovery d = services.catalog.get(
                        "b760a0082db7a9de5d055bf91f1e8f8e940668fca21a218b514ce19a4262c33e");
                if (d == null) {
                    // Fall back to the shipped encounter when the catalog lacks it.
                    try (InputStream input = Skyblock.class.getResourceAsStream(
                            "/data/drasafen/encounters/night-sovereign.json")) {
                        if (input == null) throw new IOException("Missing shipped night encounter");
                        d = Discovery.JSON.fromJson(new InputStreamReader(
                                input, StandardCharsets.UTF_8), Discovery.class);
                        JavaPrograms.author(d.program().source());
                        JavaPrograms.authorVisual(d.program().clientSource());
                        // Putting the shipped encounter into the catalog lets later nights find it
                        // by key instead of reading the resource again.
                        services.catalog.put(d);
                    }
                }
                RobotEntity boss = DrasaFen.ROBOT.method_5883(world);
                if (boss == null) return false;
                boss.setDiscovery(d, null);
                boss.method_5971();
                boss.method_5780("ic_night_boss");
                class_2784 border = world.method_8621();
                int x = (int) Math.floor(border.method_11964());
                int z = (int) Math.floor(border.method_11980());
                // The boss spawns at the border center, no lower than the world spawn height, so
                // an empty or void column still gets a spawn height.
                int y = Math.max(world.method_8624(class_2902.class_2903.field_13203, x, z),
                        world.method_43126().method_10264());
                boss.method_5808(x + 0.5, y + 1, z + 0.5, world.method_8409().method_43057() * 360f, 0);
                if (!world.method_8649(boss)) return false;
                WishDrops.registerEncounter(boss);
                broadcast(world.method_8503(), class_2561.method_43470("Ночь разрывается: пришёл Void Sovereign!")
                        .method_27695(class_124.field_1064, class_124.field_1067));
                world.method_8396(null, boss.method_24515(), class_3417.field_17266.comp_349(),
                        class_3419.field_15251, 2f, 0.6f);
                DrasaFen.LOGGER.info("One nightly boss spawned: {} on world day {}",
                        boss.method_5667(), Math.floorDiv(world.method_8532(), 24000));
                return true;
            } catch (Exception e) {
                DrasaFen.LOGGER.error("Night boss could not spawn", e);
                return false;
            }
        }
        // Only one wave tide can run; tideNow reads this false result together with tide != null
        // to tell the player why.
        if (tide != null) return false;
        class_2338 spawn = world.method_43126();
        class_2338 center = new class_2338(spawn.method_10263(),
                Math.max(world.method_8624(class_2902.class_2903.field_13203, spawn.method_10263(), spawn.method_10260()),
                        world.method_31607() + 1), spawn.method_10260());
        if (world.method_18766(p -> !p.method_7325() && p.method_5805()
                && p.method_5707(class_243.method_24953(center)) < RADIUS * RADIUS).isEmpty()) return false;
        // Every fifth tide is a herald tide: with 4 tides survived, (4 + 1) % 5 is 0. Commands can
        // also force one.
        tide = new Tide(center, forcedHerald || (state.tides + 1) % 5 == 0);
        DrasaFen.LOGGER.info("Void Tide started at {} (herald: {})", center.method_23854(), tide.herald);
        broadcast(world.method_8503(), class_2561.method_43470("The Void Tide rises! Hold your island.")
                .method_27695(class_124.field_1064, class_124.field_1067));
        world.method_8396(null, center, class_3417.field_17266.comp_349(), class_3419.field_15251, 2f, 0.7f);
        spawnWave(world);
        return true;
    }

    private static void spawnWave(class_3218 world) {
        Tide t = tide;
        t.wave++;
        // Only the last wave of a herald tide (wave 4) spawns the herald instead of the usual mix.
        boolean herald = t.herald && t.wave == t.waves();
        // Counts non-spectators near the center, dead or alive, with a floor of one so an empty
        // area still spawns a base wave.
        int players = Math.max(1, world.method_18766(
                p -> !p.method_7325() && p.method_5707(class_243.method_24953(t.center)) < RADIUS * RADIUS).size());
        List<class_1299<? extends class_1308>> kinds = switch (t.wave) {
            case 1 -> List.of(class_1299.field_6051, class_1299.field_6137);
            case 2 -> List.of(class_1299.field_6051, class_1299.field_6137, class_1299.field_6079);
            default -> List.of(class_1299.field_6051, class_1299.field_6137, class_1299.field_6079,
                    class_1299.field_6046);
        };
        // Two players in wave 1 give 2 + 2 + 2 = 6 mobs; each extra player adds two more per wave.
        int count = herald ? 1 : 2 + t.wave * 2 + (players - 1) * 2;
        for (int i = 0; i < count; i++) {
            // Types cycle through the wave's list, so a six-mob wave from a two-type list spawns
            // three of each.
            class_1299<? extends class_1308> type = herald ? class_1299.field_6090 : kinds.get(i % kinds.size());
            class_1308 mob = type.method_5883(world);
            if (mob == null) continue;
            class_2338 at = spawnSpot(world, t.center);
            mob.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5,
                    world.method_8409().method_43057() * 360f, 0);
            mob.method_5943(world, world.method_8404(at), class_3730.field_16467, null);
            mob.method_5971();
            mob.method_5780("ic_tide");
            mob.method_5834(true);
            if (herald) {
                class_1324 hp = mob.method_5996(class_5134.field_23716);
                // When the health attribute exists, its base is set to 120 before health is filled
                // to the new maximum.
                if (hp != null) hp.method_6192(120.0);
                mob.method_6033(mob.method_6063());
                mob.method_5665(class_2561.method_43470("Herald of the Void")
                        .method_27695(class_124.field_1076, class_124.field_1067));
                mob.method_5880(true);
            } else {
                mob.method_5665(class_2561.method_43470("Void-touched " + type.method_5897().getString())
                        .method_27692(class_124.field_1076));
            }
            world.method_8649(mob);
            // Recorded whether or not the spawn call succeeded; stepTide drops UUIDs that do not
            // resolve to a live entity.
            t.alive.add(mob.method_5667());
            DrasaFen.LOGGER.debug("Tide mob {} at {}", type, at);
            world.method_14199(class_2398.field_23190, at.method_10263() + 0.5, at.method_10264() + 1,
                    at.method_10260() + 0.5, 30, 0.3, 0.8, 0.3, 0.05);
        }
        DrasaFen.LOGGER.info("Void Tide wave {}: {} mobs", t.wave, t.alive.size());
        t.bar.method_5413(class_2561.method_43470(herald ? "Void Tide — the Herald of the Void"
                : "Void Tide — wave " + t.wave + "/" + (t.herald ? t.waves() - 1 : t.waves())));
        world.method_8396(null, t.center, class_3417.field_14713, class_3419.field_15251, 1.5f, 0.5f);
    }

    /** A safe-ish spawn spot 5–18 blocks out from the island, on solid ground with two blocks of air. */
    private static class_2338 spawnSpot(class_3218 world, class_2338 center) {
        class_5819 r = world.method_8409();
        // Tries up to 80 random points; each is rejected if it lies in a column with no ground,
        // outside the world border, lacks two free blocks, has no solid block beneath or has a
        // player within 4 blocks (squared distance 16).
        for (int i = 0; i < 80; i++) {
            double a = r.method_43058() * Math.PI * 2;
            // The distance is 5 to just under 18 blocks, and rounding the offsets can reach 18.
            double d = 5 + r.method_43058() * 13;
            int x = center.method_10263() + (int) Math.round(Math.cos(a) * d);
            int z = center.method_10260() + (int) Math.round(Math.sin(a) * d);
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            if (y <= world.method_31607()) continue;
            class_2338 pos = new class_2338(x, y, z);
            if (world.method_8621().method_11952(pos) && world.method_8621().method_11952(pos.method_10084())
                    && world.method_22347(pos) && world.method_22347(pos.method_10084())
                    && world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074())
                    && world.method_18766(p -> p.method_5707(class_243.method_24953(pos)) < 16).isEmpty()) {
                return pos;
            }
        }
        // If no try passes, mobs spawn two blocks above the center rather than not at all.
        return center.method_10086(2);
    }

    private static void stepTide(class_3218 world) {
        Tide t = tide;
        t.alive.removeIf(id -> {
            class_1297 e = world.method_14190(id);
            return e == null || !e.method_5805();
        });
        boolean near = false;
        for (class_3222 p : world.method_18456()) {
            // The bar is shown to non-spectators within 64 blocks, wider than the 48-block start
            // radius; only living ones keep the tide from counting as abandoned.
            boolean in = !p.method_7325() && p.method_5707(class_243.method_24953(t.center)) < 64 * 64;
            if (in) {
                t.bar.method_14088(p);
                if (p.method_5805()) near = true;
            } else t.bar.method_14089(p);
        }
        long now = world.method_8503().method_3780();
        if (!near) { // everybody left: 60s grace, then the tide recedes on its own
            if (t.emptySince < 0) t.emptySince = now;
            // stepTide runs every 10 ticks, so the tide ends on the first step more than 1200
            // ticks after the area emptied. Its mobs are despawned and no reward is given.
            if (now - t.emptySince > 20 * 60L) endTide(false, world);
            return;
        }
        t.emptySince = -1;
        int total = t.waves();
        // A cleared wave counts as done: in a 3-wave tide, wave 2 with mobs alive gives done 1 and
        // the bar at 2/3; once that wave is cleared it drops to 1/3.
        float done = (t.wave - 1) + (t.alive.isEmpty() ? 1 : 0);
        t.bar.method_5408(Math.clamp(1f - done / total, 0f, 1f)); // the bar drains as you survive
        if (!t.alive.isEmpty()) return;
        if (t.wave < total) {
            // The first step that finds the wave cleared schedules the next one 8 seconds (160
            // ticks) out; a later step spawns it once that tick has passed.
            if (t.nextWaveAt < 0) {
                t.nextWaveAt = now + 8L * 20;
                broadcast(world.method_8503(), class_2561.method_43470("The void gathers again…")
                        .method_27692(class_124.field_1064), true);
            } else if (now >= t.nextWaveAt) {
                t.nextWaveAt = -1;
                spawnWave(world);
            }
        } else {
            endTide(true, world);
        }
    }

    /**
     * Safe to call with no tide running. A null world only hides the bar and logs, as on server
     * stop.
     */
    private static void endTide(boolean won, class_3218 world) {
        Tide t = tide;
        if (t == null) return;
        // The tide is cleared before anything else, so the messages and save below cannot start or
        // step it again.
        tide = null;
        t.bar.method_14094();
        DrasaFen.LOGGER.info("Void Tide ended: {}", won ? "held" : "receded");
        if (world == null) return;
        if (!won) {
            for (UUID id : t.alive) {
                class_1297 e = world.method_14190(id);
                if (e != null) e.method_31472();
            }
            broadcast(world.method_8503(), class_2561.method_43470("The Void Tide recedes, unsated. It will return another night.")
                    .method_27695(class_124.field_1080, class_124.field_1056));
            return;
        }
        state.tides++;
        state.hunger = Math.max(0, state.hunger - HUNGER_FOR_TIDE); // surplus hunger carries over
        // Surplus hunger carries over: hunger 9 leaves 5 after the tide and keeps a tide pending
        // for another night, while 7 leaves 3 and clears it.
        state.tidePending = state.hunger >= HUNGER_FOR_TIDE;
        save();
        class_2338 at = t.center.method_10086(2);
        // The message below depends on whether this drop call reports that a reward was made.
        boolean rewarded = WishDrops.dropAt(world, at, WishDropEconomy.Source.ENCOUNTER, RADIUS);
        world.method_14199(class_2398.field_11207, at.method_10263() + 0.5, at.method_10264(),
                at.method_10260() + 0.5, 100, 0.3, 2.0, 0.3, 0.06);
        world.method_8396(null, at, class_3417.field_15195, class_3419.field_15248, 1.5f, 1.0f);
        broadcast(world.method_8503(), class_2561.method_43470("<Wishkeeper> ")
                .method_27692(class_124.field_1076)
                .method_10852(class_2561.method_43470(rewarded ? "The tide breaks. A whole Wish Crystal awakens."
                        : "The tide breaks. No crystal awakens this time.").method_27692(class_124.field_1068)));
    }

    private static void broadcast(MinecraftServer s, class_2561 text) { broadcast(s, text, false); }

    /**
     * Sends to every player on the server, not only those in the overworld.
     */
    private static void broadcast(MinecraftServer s, class_2561 text, boolean overlay) {
        for (class_3222 p : s.method_3760().method_14571()) NativeApi.message(p, text, overlay);
    }

    // ---- commands ----

    public static int status(class_2168 source) {
        MinecraftServer s = source.method_9211();
        if (!active(s)) {
            source.method_9226(() -> class_2561.method_43470("SkyBlock mode is off (mode " + state.mode
                    + (packFound ? ", SkyBlock pack found" : ", no SkyBlock pack") + ").")
            , false);
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Whole-wish economy: stone shards and falling-star rewards are retired. Night encounters: " + state.tides)
                , false);
        return 1;
    }

    public static int mode(class_2168 source, String mode) {
        // Captive being active forces night behavior whatever mode was asked for, except "off".
        boolean nightly = mode.equals("night") || Captive.active(source.method_9211());
        // Entering or leaving night mode resets hunger, which in night mode holds the last boss day.
        if (nightly != state.mode.equals("night")) {
            state.hunger = 0;
            state.tidePending = false;
        }
        // With Captive active, asking for "on" or "auto" stores "night"; "off" is always stored as
        // given.
        state.mode = nightly && !mode.equals("off") ? "night" : mode;
        save();
        boolean on = active(source.method_9211());
        source.method_9226(() -> class_2561.method_43470("SkyBlock mode " + mode + ": "
                + (on && state.mode.equals("night")
                ? "wishing stars and one nightly boss are on; wish raids are off"
                : on ? "wishing stars and Void Tides are on"
                : "wishing stars and encounters are off") + "."), true);
        return 1;
    }

    public static int stone(class_2168 source, double percent) {
        // The percent is clamped to 0 to 100 and kept as a fraction: 0.5 is stored as 0.005.
        state.stoneChance = Math.clamp(percent, 0, 100) / 100;
        save();
        source.method_9226(() -> class_2561.method_43470("Wish shard chance from cobblestone and stone: "
                + percent + "% (one per " + (percent > 0 ? Math.round(100 / percent) : "∞")
                + " blocks).")
        , true);
        return 1;
    }

    public static int star(class_2168 source) throws CommandSyntaxException {
        class_3222 p = source.method_9207();
        if (!active(source.method_9211())) {
            source.method_9213(class_2561.method_43470("SkyBlock mode is off."));
            return 0;
        }
        announce((class_3218) p.method_37908(), p);
        return 1;
    }

    public static int tideNow(class_2168 source, boolean herald) {
        MinecraftServer s = source.method_9211();
        if (!active(s)) {
            source.method_9213(class_2561.method_43470("SkyBlock mode is off."));
            return 0;
        }
        // Runs against the overworld. In night mode startTide spawns or finds the boss instead of
        // starting waves.
        if (!startTide(s.method_30002(), herald)) {
            source.method_9213(class_2561.method_43470(tide != null ? "A tide is already on."
                    : "Nobody is within 48 blocks of the island (world spawn)."));
            return 0;
        }
        return 1;
    }

    private Skyblock() {}
}

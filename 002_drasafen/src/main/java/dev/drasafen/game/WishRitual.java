/*
 * Runs the whole wish flow, from a spent wish item to a delivered grant or a refund. make checks
 * the held item, the text, the pending set and the cooldown, takes one item as the offering, and
 * hands off to startWish. startWish registers a PendingWish per player in RUNS and asks the model
 * for a plan, while a paid wish also runs a dream trial. Gate steps pass through advance and
 * settle, which wait for DreamTrials.finish before they either refund the offering or call fulfil.
 * planCheck vets the model's plan, and grantStacks rebuilds it when handing over. Anything that
 * cannot go straight into an inventory is serialized into MAIL, rewritten to a world file on every
 * change and handed over at join or respawn.
 */
package dev.drasafen.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.GrantLimits;
import dev.drasafen.core.ModelService;
import dev.drasafen.core.OpenAIProvider;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2290;
import net.minecraft.class_2291;
import net.minecraft.class_2398;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_9276;
import net.minecraft.class_9288;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Wishes: a player spends a wish item in hand and writes a wish, and the wish is
 * granted as real vanilla items (planned by the AI, realized as concrete stacks)
 * and/or a brand new object built to run on this server. Wish code may not
 * control the server itself: commands, operator rights, bans, whitelist,
 * stopping the server.
 */
public final class WishRitual {

    /** A tier of wish and the rules the AI is given for it. */
    public record Tier(int level, String name, String effort, float maxDamage, String rules) {}

    /** Tiers by wish item level (shard, crystal, heart). */
    public static final Tier[] TIERS = {
        null,
        new Tier(1, "Minor Wish", "low", 0,
            "MINOR WISH (a Wish Shard). A modest, useful boon. For a broad request such as weapon, choose a useful unenchanted iron or diamond weapon; never grant the fully enchanted netherite reward of a Great Wish. For example a stack of a common block, up to about 16 iron or gold, a few diamonds, a farm animal or two as spawn eggs, saplings and seeds, a good tool, weapon or armor up to diamond quality, a small structure up to about 9x9 blocks, a minor ability with a cooldown. If the wish asks for far more, grant a fair smaller version with a playful twist and hint at it in keeperLine."),
        new Tier(2, "Great Wish", "medium", 0,
            "GREAT WISH (a Wish Crystal). A remarkable gift, clearly beyond a Minor Wish. For a broad request such as weapon, choose enchanted diamond/netherite gear or an authored weapon with a strong signature mechanic, not a plain iron/diamond weapon. Several stacks of resources, a few villagers, enchanted diamond or netherite gear, strong companions up to about 60 health, mounts and vehicles, buildings up to about 25x25 blocks, strong abilities. Only a truly world-breaking wish gets a twist."),
        new Tier(3, "Legendary Wish", "high", 0,
            "LEGENDARY WISH = A CREATIVE WISH (a Wish Heart, the rarest thing in the world). Grant whatever is asked, as fully and literally as possible, the way a god of this world or a creative-mode player would: any vanilla items in any amount the engine can hand over (beacons, elytra, spawners, dragon eggs, whole stacks of anything), enormous structures, boss-class allies, objects that change time, weather, game rules or the wisher's game mode. No twist."),
    };

    /**
     * Prompt text for the planner. The 64-stack ceiling it states is the same number planCheck
     * enforces, so the prompt and the validator must be changed together.
     */
    public static final String PLANNER =
            "You grant player wishes in a running Minecraft 1.21.1 world. A player spent a wish "
          + "item on the wish below. Decide what to grant; the engine hands it over.\n"
          + "You may grant:\n"
          + "- VANILLA ITEMS: any real Minecraft 1.21.1 item, written like the item argument "
          + "of the /give command, with data components when useful, e.g. "
          + "\"minecraft:iron_ingot\", \"minecraft:oak_sapling\", \"minecraft:villager_spawn_egg\", "
          + "\"minecraft:diamond_pickaxe[enchantments={\"minecraft:efficiency\":3}]\", "
          + "\"minecraft:potion[potion_contents={potion:\"minecraft:strong_healing\"}]\". "
          + "count is how many; the engine splits stacks.\n"
          + "- A NEW OBJECT: something vanilla Minecraft does not have (a magic tool, a machine, "
          + "a creature, a building that appears when used, an ability). Set object=true and "
          + "describe it in objectBrief for the craftsman who will build it.\n"
          + "- or BOTH.\n"
          + "Prefer vanilla items when the wish names things that exist in Minecraft (resources, "
          + "blocks, tools, armor, food, potions, mobs as spawn eggs). Prefer a new object when "
          + "the wish asks for something Minecraft does not have.\n"
          + "How much and how strong is your judgement: the tier text below is your guide, there "
          + "are no fixed numbers. Be generous within the tier.\n"
          + "Grants are ordinary things of the world: anyone can hold and use them anywhere; they "
          + "are not bound to the wisher or to a place.\n"
          + "The only technical limit: at most 64 stacks of vanilla items in one wish.\n"
          + "plan: one sentence on what you grant and why it fits the tier. "
          + "title: the short name players see in chat (\"Sixteen Iron Ingots\", \"Cactus Island\"). "
          + "keeperLine: one sentence you say while granting (warm, a little mysterious; a sly "
          + "hint if you twisted the wish).\n";

    /** The rules a wish object is held to, by tier. */
    public static String wishRules(Tier tier) {
        // The clause chosen here mirrors checkSource. Tiers below 3 get the ban on game rules,
        // difficulty, time, weather and game modes, and checkSource scans WORLD_WIDE only below
        // tier 3. Tier 3 gets just a full stop. For example, a tier-2 wish reads "...or the
        // whitelist; it does not change game rules..." before the keeperLine sentence.
        return "THIS IS A WISH made by a player using a wish item. Build the object described as a real working object, with the power its tier below allows; the tier text is your guide, judge power yourself. The object is an ordinary object of the world: anyone can hold and use it anywhere, do not bind it to its first owner or to a place. Its code never runs server commands and never touches operators, bans or the whitelist"
          + (tier.level() >= 3 ? ". "
             : "; it does not change game rules, difficulty, time, weather or game modes (only a Legendary wish may). ")
          + "keeperLine: one short sentence shown when granting it.\n"
          + tier.rules()
          + "\n" + WISH_CRAFT;
    }

    /** Limits and guidance for wish object code. */
    static final String WISH_CRAFT =
            "WISH CODE LIMITS: wish code cannot use dev.drasafen.runtime.Access, CommandManager, GamePatches, WorldRules or server control; the engine rejects any source that mentions them, so never plan around them. Public APIs cover what wishes need: c.goals()/c.targets() and getNavigation() for mob behaviour, getAttributeInstance(EntityAttributes.MAX_HEALTH).setBaseValue(v) then setHealth(v) for health (attribute maximum 1024), GENERIC_ATTACK_DAMAGE and GENERIC_MOVEMENT_SPEED the same way, setNoGravity(true) plus setVelocity/move for flight, world.spawnEntity for minions and projectiles.\n"
          + "BOSSES (a wish for a boss, titan, dragon to fight, raid or encounter): make it a placed mob object (family robot) that wakes when placed and fights every nearby player, its owner too. Players here carry wish weapons that deal thousands of damage per hit and armor that makes them invulnerable, so every boss must: set max health to 1024; in on_damage cap each hit with c.amount=Math.min(c.amount,8f) (use a smaller cap for tougher bosses); hit players with world.getDamageSources().outOfWorld() so invulnerable armor does not trivialise it; show a ServerBossBar to players within 48 blocks, updated every tick and removed on death or removal; have at least two phases by health fraction with new attacks; fly with setNoGravity(true) and its own movement when it is a flyer. Keep it on its arena: never let a ground boss walk off an island edge or into lava.\n"
          + "ARMOR SETS AND PARCELS: the typed base item registry can carry any number of different embedded Discovery definitions. One authoring response is a primary object, NOT a requirement to substitute renamed vanilla gear for the remaining set. A complete custom set may construct stable child Discovery definitions in Java (Discovery.JSON.toJsonTree/fromJson and Stacks.create are public), with distinct hash IDs, correct armor slots, their own traits/art/armorTexture/armorCubes or weapon/tool parts, and an authorized shared or separate ScriptProgram. All children must have two parent ingredients. Keep each serialized Discovery within 32767 characters. A shared program may dispatch by discovery.family()/shape()/tags; a complete chestpiece/helmet/tool must actually receive its own events and authored appearance. A gift box may retain encoded ItemStacks in its persistent scriptState and insert them transactionally on use; keep undelivered pieces in the box when the inventory is full, never drop them into the void. Do not invent a one-piece engine limit, replace authored dragon armor with renamed netherite, or claim box-opening effects are weapon-hit effects. When the request is only one ordinary piece, keep it one piece. Flight is creative-style allowFlying plus sendAbilitiesUpdate, with wearer-safe cleanup on removal and transfer that preserves creative/spectator flight; do not call levitation flight.\n"
          + "DYNAMIC PLAY: no long cooldowns. A cooldown longer than 5 seconds makes the game "
          + "feel dead; limit power with charges, ammo, energy, durability or a fuel the player "
          + "refills by playing (mining, killing mobs, sunlight, feeding it items), and show the "
          + "charge (item bar, tooltip line or HUD). A Great or Legendary wish should feel like a "
          + "big reward, never a small consumable.\n"
          + "MOBS AND COMPANIONS on islands over the void: before moving, check the block below "
          + "the next step and avoid lava, fire and water unless the mob is meant for them; a "
          + "ground mob never walks off an edge. If a companion falls below y 0 or into lava, "
          + "teleport it back to its owner instead of letting it die.\n";

    /** Wish code identifiers the game refuses outright (server-control surface). */
    static final List<String> FORBIDDEN = List.of(
            "CommandManager", "executeWithPrefix", "getCommandManager", "getCommandSource",
            "addToOperators", "removeFromOperators", "getOpList", "setOperator", "Access.", "GamePatches", "WorldRules",
            "CreativeWorkshop", "WishRitual", "WishDrops", "WishDropEconomy", "WISH_SHARD", "WISH_CRYSTAL",
            "WISH_HEART", "drasafen:wish_shard", "drasafen:wish_crystal", "drasafen:wish_heart",
            "getWhitelist", "getUserBanList", "getIpBanList", "server.stop",
            "getServer().stop", ".halt(", "networkHandler.disconnect");

    /** Wish code identifiers only a tier-3 wish may use (they change the whole world). */
    static final List<String> WORLD_WIDE = List.of(
            "getGameRules", "setDifficulty", "setTimeOfDay", "setWeather", "changeGameMode", "setGameMode");

    /** Extra tier rules for a Skyblock world. */
    static final String SKYBLOCK =
            "THIS WORLD IS SKYBLOCK: the players survive on small floating islands over the void, "
          + "and dirt, sand, gravel, water, trees, ores, animals and villagers are scarce and "
          + "precious. A wish for land, a biome or a place builds it as a floating island or "
          + "platform next to where the player uses the object, at the player's height, never "
          + "down at the void, within the tier's size. Wishes for resources are welcome: vanilla "
          + "resources, or an object that slowly produces a scarce resource (with a cooldown).";

    /**
     * A plain substring test over the whole source, so a token rejects the code even when it
     * appears only in a comment or a string literal. A null source passes untouched. FORBIDDEN
     * applies at every tier and is checked first. The thrown message tells the author what to
     * change instead.
     */
    public static void checkSource(String source, int tier) {
        if (source == null) return;
        for (String token : FORBIDDEN) {
            if (source.contains(token)) {
                throw new IllegalArgumentException("A wish object cannot use " + token
                        + ": it would reach the server itself. Use the object's own events and normal world APIs.");
            }
        }
        // Below tier 3 the world-wide tokens are refused as well, so "setTimeOfDay" passes at tier
        // 3 and throws at tiers 1 and 2.
        if (tier < 3) {
            for (String token : WORLD_WIDE) {
                if (source.contains(token)) {
                    throw new IllegalArgumentException("Only a Legendary wish may use " + token + ": change the object so it works without it.");
                }
            }
        }
    }

    /** Turns a planned item text into a stack, or throws for something implausible. */
    static class_1799 grantStack(MinecraftServer server, String text) throws Exception {
        // Strips surrounding whitespace before parsing, so " minecraft:stone " and
        // "minecraft:stone" behave alike. Parse errors are not caught here; they propagate to the
        // caller.
        class_2291.class_7215 parsed = new class_2291(server.method_30611())
                .method_9789(new StringReader(text.strip()));
        // Builds a single-count prototype. Any empty result is rejected, so callers never split or
        // count an empty stack.
        class_1799 stack = new class_2290(parsed.comp_628(), parsed.comp_2439()).method_9781(1, false);
        if (stack.method_7960()) throw new IllegalArgumentException("empty item");
        return stack;
    }

    /** Plan check: every item real, every stack within the limit. */
    static OpenAIProvider.Validator planCheck(MinecraftServer server) {
        // Validator over the model's JSON plan. Every rejection is an IllegalArgumentException
        // whose message says what to change. Items are checked one by one, then the stack total,
        // then whether the plan grants anything at all.
        return json -> {
            int stacks = 0;
            for (JsonElement element : json.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                String text = item.get("item").getAsString();
                // The count arrives as text and is turned into a number by GrantLimits.count.
                int count = GrantLimits.count(item.get("count").getAsString());
                class_1799 stack;
                try {
                    stack = grantStack(server, text);
                } catch (Exception e) {
                    // Any parse failure is rewrapped so the message names the offending item text
                    // alongside the parser's reason.
                    throw new IllegalArgumentException("Not a Minecraft 1.21.1 item: " + text + " (" + e.getMessage() + ")");
                }
                // Only checked while WishDrops is active. Each item gets a fresh budget of 512
                // visited stacks.
                if (WishDrops.active(server)) {
                    checkNoWishCurrency(stack, 0, new int[] {512});
                }
                // Running total of stacks this plan needs, using the per-stack limit that
                // grantStacks also splits by. The 64 check below compares against this total.
                stacks = GrantLimits.addStacks(stacks, count, stack.method_7914());
            }
            // The test is strictly greater, so a plan needing exactly 64 stacks passes.
            if (stacks > 64) {
                throw new IllegalArgumentException("This grant is " + stacks + " stacks; the engine hands over at most 64 per wish. Grant fewer items, or a new object that produces them.");
            }
            // A plan with no items and no object grants nothing and is refused.
            boolean object = json.get("object").getAsBoolean();
            if (!object && json.getAsJsonArray("items").isEmpty()) {
                throw new IllegalArgumentException("Grant vanilla items, a new object, or both.");
            }
            // An object must come with a non-null, non-blank objectBrief, because that text is all
            // the craftsman gets.
            if (object && (json.get("objectBrief").isJsonNull() || json.get("objectBrief").getAsString().isBlank())) {
                throw new IllegalArgumentException("object is true: describe it in objectBrief.");
            }
        };
    }

    /**
     * Walks nested contents recursively. The depth guard throws at depth 17, counting the root as
     * depth 0. budget is a one-element array shared by every call in the walk, so the 512 limit
     * covers the whole tree rather than each branch; the root itself spends one, leaving 511 for
     * everything inside.
     */
    private static void checkNoWishCurrency(class_1799 stack, int depth, int[] budget) {
        if (depth > 16 || --budget[0] < 0) throw new IllegalArgumentException("Wish container nesting is too large");
        // A WishItem at any depth rejects the whole plan, not just that entry.
        if (stack.method_7909() instanceof WishItem) {
            throw new IllegalArgumentException("Wish crystals are earned through gameplay and cannot be granted by a wish");
        }
        // Both collections read here, from field_49622 and field_49650, are descended the same
        // way, one level deeper each time.
        class_9288 contents = stack.method_57824(class_9334.field_49622);
        if (contents != null) for (class_1799 inner : contents.method_59714()) checkNoWishCurrency(inner, depth + 1, budget);
        class_9276 bundle = stack.method_57824(class_9334.field_49650);
        if (bundle != null) for (class_1799 inner : bundle.method_57421()) checkNoWishCurrency(inner, depth + 1, budget);
    }

    // ── the ritual ───────────────────────────────────────────────────────────

    /** Players whose wish is still being created (one per player). */
    private static final java.util.Set<java.util.UUID> PENDING = new java.util.HashSet<>();
    /**
     * Wall-clock milliseconds of each player's last started wish, read by make for the 20-second
     * cooldown.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Offering held per player while a paid wish runs. It is removed whenever that run settles or
     * the server stops.
     */
    private static final Map<UUID, class_1799> PAID = new HashMap<>();

    /** Registers mail delivery, shutdown handling, and the tick that settles wishes and shows particles around pending wishers. */
    public static void init() {
        // loadMail clears MAIL before reading, so a new server start does not carry over mail from
        // an earlier world.
        ServerLifecycleEvents.SERVER_STARTED.register(WishRitual::loadMail);
        // Mail kept for an absent player is handed over at join or respawn.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> openMail(handler.field_14140)));
        // Delivery is queued with execute rather than run inline. openMail itself refuses players
        // who are dead, flagged by method_14239, or inside a dream trial.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) ->
                player.method_37908().method_8503().execute(() -> openMail(player)));
        // Two passes on stop. The first pass pushes every run toward an end: runs that already
        // have a terminal action retry settle, and the rest get a refund error and the gate's stop
        // action. The second pass mails whatever is still in RUNS, because settle returned early
        // or stop yielded NONE, so nothing earned or paid is lost.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Copied because settle removes entries from this map while the loop runs.
            for (PendingWish pending : List.copyOf(runs(server).values())) {
                if (pending.terminal != WishChallengeGate.Action.NONE) {
                    settle(pending);
                    continue;
                }
                // A late model result must not grant into a stopping server.
                pending.error = new IllegalStateException("Your wish could not finish. Your wish item is returned.");
                // If stop returns NONE, advance does nothing and the run stays in RUNS for the
                // second pass.
                advance(pending, gate(server).stop(pending.token));
            }
            // These runs never settled. Their items can only reach the player through the mailbox
            // file.
            for (PendingWish pending : List.copyOf(runs(server).values())) {
                PAID.remove(pending.token.owner());
                // A run already marked GRANT with a plan keeps its earned grant, rebuilt by
                // grantStacks, in place of the offering.
                if (pending.terminal == WishChallengeGate.Action.GRANT && pending.grant != null) {
                    // Keep the earned grant in the mailbox.
                    for (class_1799 stack : grantStacks(server, pending.grant)) {
                        queueMail(server, pending.token.owner(), stack, "earned wish retained at stop");
                    }
                } else if (pending.paid != null) {
                    queueMail(server, pending.token.owner(), pending.paid, "offering retained at stop");
                }
            }
            // Runs settled in the first pass already removed themselves from PENDING; this clears
            // the rest.
            PENDING.removeAll(runs(server).keySet());
            // Drops the per-server maps so the stopped server instance is not kept as a key.
            RUNS.remove(server);
            GATES.remove(server);
        });
        // Every 20 ticks, settle is retried for runs that already have a terminal action. settle
        // returns early while DreamTrials.finish declines, so this retry is what eventually
        // completes them.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 == 0) {
                for (PendingWish pending : List.copyOf(runs(server).values())) {
                    if (pending.terminal != WishChallengeGate.Action.NONE) settle(pending);
                }
            }
            // Particles run every 4 ticks and only while someone has a wish pending.
            if (server.method_3780() % 4 != 0 || PENDING.isEmpty()) return;
            for (java.util.UUID id : PENDING) {
                class_3222 player = server.method_3760().method_14602(id);
                // Players who are offline or inside a dream trial get no particles.
                if (player == null || DreamTrials.active(player)) continue;
                // The phase advances 0.3 radians per tick, so one particle circles at radius 1.2
                // around the player. Its height bobs by up to 0.6 at 0.7 of that rate. At tick 100
                // the phase is 30.
                double phase = server.method_3780() * 0.3;
                player.method_51469().method_14199(class_2398.field_11207,
                        player.method_23317() + Math.cos(phase) * 1.2,
                        player.method_23318() + 1.0 + Math.sin(phase * 0.7) * 0.6,
                        player.method_23321() + Math.sin(phase) * 1.2, 1, 0, 0, 0, 0);
                // A burst of 6 particles just above head height, spread 0.4 on each axis, at speed
                // 0.6.
                player.method_51469().method_14199(class_2398.field_11215,
                        player.method_23317(), player.method_23318() + 1.6, player.method_23321(), 6, 0.4, 0.4, 0.4, 0.6);
            }
        });
        // WishDrops is initialised from here, so registering this class also registers it.
        WishDrops.init();
    }

    /** A rare wish item was used: the ritual begins (validation is quick, the AI part may not be). */
    public static void make(class_3222 player, String wishText, int hand) {
        // Null becomes "" and then fails the length check. Whitespace runs collapse to one space,
        // so "  a   b " becomes "a b", length 3, which passes.
        String wish = wishText == null ? "" : wishText.strip().replaceAll("\\s+", " ");
        // hand 1 selects field_5810; every other value selects field_5808.
        class_1268 slot = hand == 1 ? class_1268.field_5810 : class_1268.field_5808;
        class_1799 stack = player.method_5998(slot);
        if (!(stack.method_7909() instanceof WishItem item)) {
            NativeApi.message(player, class_2561.method_43470("Hold a wish shard, crystal or heart to make a wish."), false);
            return;
        }
        // Length is measured after normalisation, so padding cannot push short text past the
        // minimum.
        if (wish.length() < 3 || wish.length() > 300) {
            NativeApi.message(player, class_2561.method_43470("A wish needs 3 to 300 characters."), false);
            return;
        }
        long now = System.currentTimeMillis();
        // Both refusals here return before any item is taken, so a refused wish costs nothing.
        if (PENDING.contains(player.method_5667())) {
            keeper(player, "Your previous wish is still being created.");
            return;
        }
        // A player with no earlier wish defaults to 0 and always passes. One who started at time t
        // and retries at t+15000 is refused until t+20000.
        if (now - LAST.getOrDefault(player.method_5667(), 0L) < 20_000L) {
            keeper(player, "Wait a moment before making another wish.");
            return;
        }

        MinecraftServer server = player.method_37908().method_8503();
        UUID playerId = player.method_5667();
        // One item is split off the held stack as the offering; a refund hands back this exact
        // stack. LAST is stamped only after every check has passed.
        class_1799 offering = stack.method_7971(1);
        LAST.put(playerId, now);

        // The ritual: a glowing title, a sound, the actual writing.
        player.field_13987.method_14364(new class_5905(10, 60, 20));
        player.field_13987.method_14364(new class_5904(class_2561.method_43470("✦")
                .method_27692(class_124.field_1075)));
        player.field_13987.method_14364(new class_5903(class_2561.method_43470("Creating your wish…")
                .method_27695(class_124.field_1080, class_124.field_1056)));
        player.method_37908().method_8396(null, player.method_24515(),
                class_3417.field_14703, class_3419.field_15248, 1.0F, 1.4F);

        // The tier comes from the held item and is adjusted by tierFor for the current server.
        startWish(server, playerId, player.method_5477().getString(), wish, tierFor(server, item.tier), offering);
    }

    /**
     * Valid tiers are 1 to 3, because TIERS[0] is null; tier 0 or 4 throws. Rules are appended to
     * a copy, so the shared TIERS entries are never changed.
     */
    static Tier tierFor(MinecraftServer server, int tier) {
        if (tier < 1 || tier >= TIERS.length) throw new IllegalArgumentException("Wish tier must be 1..3");
        Tier base = TIERS[tier];
        String rules = base.rules();
        // The extra text is added only while WishDrops is active, matching the wish-currency check
        // in planCheck.
        if (WishDrops.active(server)) rules += " Never create wish shards, wish crystals, wish hearts, or a device that prints them. Those are acquired only through server-controlled exploration and combat.";
        if (Skyblock.active(server)) rules += " " + SKYBLOCK;
        return new Tier(base.level(), base.name(), base.effort(), base.maxDamage(), rules);
    }

    /** Admin path: grant a wish at a given tier with no item spent. */
    public static int wishFor(class_2168 source, String who, int tier, String wishText) {
        // Admin path with no offering and no dream trial.
        MinecraftServer server = source.method_9211();
        class_3222 target = server.method_3760().method_14566(who);
        // An online player gives the UUID directly. Otherwise the name is looked up in
        // method_3793. A missing lookup or an unknown name yields null.
        UUID playerId = target != null ? target.method_5667() : server.method_3793() == null
                ? null : server.method_3793().method_14515(who).map(GameProfile::getId).orElse(null);
        if (playerId == null) {
            source.method_9213(class_2561.method_43470("Unknown player " + who));
            return 0;
        }
        // An out-of-range tier throws from tierFor here, before any run is registered, and
        // propagates to the command caller.
        startWish(server, playerId, who, wishText.strip(), tierFor(server, tier), null);
        source.method_9226(() -> class_2561.method_43470("Wishing for " + who + " (" + TIERS[tier].name() + "): " + wishText.strip()), true);
        return 1;
    }

    /**
     * Keyed by server identity, so state from one server instance never mixes with another's. Both
     * maps are removed on stop.
     */
    private static final Map<MinecraftServer, WishChallengeGate> GATES = new IdentityHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, PendingWish>> RUNS = new IdentityHashMap<>();

    /**
     * State of one wish run. The model callback fills grant and error, advance sets terminal, and
     * trialRewarded keeps the trial XP reward from being paid twice.
     */
    private static final class PendingWish {
        final MinecraftServer server;
        final WishChallengeGate.Token token;
        final String ownerName;
        final Tier tier;
        final class_1799 paid;
        boolean trialRewarded;
        ModelService.WishGrant grant;
        Throwable error;
        WishChallengeGate.Action terminal = WishChallengeGate.Action.NONE;
        PendingWish(MinecraftServer server, WishChallengeGate.Token token, String ownerName,
                    Tier tier, class_1799 paid) {
            this.server = server; this.token = token; this.ownerName = ownerName; this.tier = tier; this.paid = paid;
        }
    }

    /**
     * Created lazily for each server.
     */
    private static WishChallengeGate gate(MinecraftServer server) {
        return GATES.computeIfAbsent(server, ignored -> new WishChallengeGate());
    }

    /**
     * LinkedHashMap, so the stop and tick loops visit runs in the order they started.
     */
    private static Map<UUID, PendingWish> runs(MinecraftServer server) {
        return RUNS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    /**
     * A run counts only while it is the very object stored for its owner. A callback from a run
     * that has already settled, or one that arrives after RUNS was cleared on stop, fails this
     * check and does nothing.
     */
    private static boolean current(PendingWish pending) {
        Map<UUID, PendingWish> map = RUNS.get(pending.server);
        return map != null && map.get(pending.token.owner()) == pending;
    }

    /** Starts the dream trial for a paid wish and asks the model for the grant; one run per player. */
    static void startWish(MinecraftServer server, UUID playerId, String ownerName, String wish, Tier tier,
                          class_1799 paid) {
        // A second run for the same player is refused, but any offering is handed back through
        // deliver so it is not lost.
        if (runs(server).containsKey(playerId)) {
            if (paid != null) deliver(server, playerId, paid, "duplicate wish offering");
            return;
        }
        // Registration happens before the try block, so a failure inside it still finds this run
        // current and can refund through advance.
        WishChallengeGate.Token token = gate(server).begin(playerId);
        PendingWish pending = new PendingWish(server, token, ownerName, tier, paid);
        runs(server).put(playerId, pending);
        PENDING.add(playerId);
        if (paid != null) PAID.put(playerId, paid);
        try {
            class_3222 wisher = server.method_3760().method_14602(playerId);
            if (paid != null) {
                // A paid wish needs its wisher online and not flagged by method_14239. Otherwise
                // the throw is caught below and the offering is refunded.
                if (wisher == null || wisher.method_14239()) {
                    throw new IllegalStateException("The wisher disconnected before entering the dream.");
                }
                // Three callbacks follow: trial completed, trial cancelled, and trial left. Each
                // reports to the gate, and any terminal action it returns is applied by advance.
                DreamTrials.begin(wisher, token.session(), () -> {
                    if (!pending.trialRewarded) {
                        pending.trialRewarded = true;
                        wisher.method_7255(12);
                        keeper(wisher, "Trial complete. +12 XP.");
                    }
                    advance(pending, gate(server).trialComplete(token));
                }, () -> {
                    // This message becomes the refund text shown by settle.
                    pending.error = new CancellationException("Сон прерван. Твоё подношение возвращено.");
                    advance(pending, gate(server).stop(token));
                }, () -> advance(pending, gate(server).leaveTrial(token)));
            } else {
                // With no offering there is no trial. The trial step is marked done at once and
                // its returned action is ignored, so the outcome depends only on the model's
                // result.
                gate(server).trialComplete(token);
            }
            DrasaFen.LOGGER.info("Wish by {} ({}): {}", ownerName, tier.name(), wish);
            // planCheck is passed as the plan validator, so plans it rejects never reach this
            // callback as a grant.
            GameServices.get(server).wish(wish, tier, planCheck(server))
                    .whenComplete((grant, error) -> server.execute(() -> {
                        // A result for a run that already settled or was stopped is discarded.
                        if (!current(pending)) return;
                        pending.grant = grant;
                        // A null grant with no error is still treated as a failure.
                        pending.error = error == null && grant == null
                                ? new IllegalStateException("The wish returned no result.") : error;
                        if (pending.error != null) {
                            advance(pending, gate(server).generationFailed(token));
                        } else {
                            // The dream trial is told first, then the gate decides whether the run
                            // can end now.
                            DreamTrials.resultReady(server, playerId, token.session());
                            advance(pending, gate(server).generationReady(token));
                        }
                    }));
        } catch (Exception e) {
            // Any setup exception, including the disconnected wisher, ends as a generation
            // failure.
            pending.error = e;
            advance(pending, gate(server).generationFailed(token));
        }
    }

    /**
     * NONE means the gate still waits for another step, so nothing is recorded.
     */
    private static void advance(PendingWish pending, WishChallengeGate.Action action) {
        if (!current(pending) || action == WishChallengeGate.Action.NONE) return;
        pending.terminal = action;
        settle(pending);
    }

    /**
     * Runs only once DreamTrials.finish agrees. Until then the run stays in RUNS with its terminal
     * action, and the tick handler retries every 20 ticks. Cleanup comes before refund or grant,
     * so nothing that happens later can settle the same run twice.
     */
    private static void settle(PendingWish pending) {
        if (!current(pending) || pending.terminal == WishChallengeGate.Action.NONE) return;
        MinecraftServer server = pending.server;
        UUID playerId = pending.token.owner();
        if (!DreamTrials.finish(server, playerId, pending.token.session())) return;
        runs(server).remove(playerId);
        PENDING.remove(playerId);
        PAID.remove(playerId);
        // Only REFUND returns the offering; every other terminal action goes to fulfil.
        if (pending.terminal == WishChallengeGate.Action.REFUND) {
            if (pending.paid != null) deliver(server, playerId, pending.paid, "wish refund");
            // The deepest cause that still carries a message explains the refund best.
            Throwable cause = pending.error;
            // For an error ExecutionException("x") wrapping IllegalStateException("y") wrapping an
            // exception with a null message, the walk stops at "y".
            while (cause != null && cause.getCause() != null && cause.getCause().getMessage() != null) {
                cause = cause.getCause();
            }
            // No error gives the default text. An error without a message shows its class name.
            String text = cause == null ? "Your wish could not finish. Your wish item is returned."
                    : cause.getMessage() == null ? cause.getClass().getSimpleName()
                    : cause.getMessage();
            // Errors starting with this prefix are replaced by a fixed player-facing text.
            if (text.startsWith("Creation review still found major defects")) {
                text = "Не удалось закончить доработку желания. Подношение возвращено, последняя версия сохранена для ремонта.";
            }
            // The refund message goes only to an online player, but deliver above mails the
            // offering either way.
            class_3222 refunded = server.method_3760().method_14602(playerId);
            if (refunded != null) keeper(refunded, text);
            DrasaFen.LOGGER.info("Wish {} refunded: {}", pending.token.session(), text);
            return;
        }
        fulfil(server, playerId, pending.ownerName, pending.tier, pending.grant);
    }

    /** Hands the grant over and announces it. */
    private static void fulfil(MinecraftServer server, UUID playerId, String ownerName, Tier tier,
                               ModelService.WishGrant grant) {
        // target may be null. Items still go through deliver to the mailbox, but the discovery
        // record and all effects are skipped.
        class_3222 target = server.method_3760().method_14602(playerId);

        // Stacks are built before anything is announced. Entries that fail to parse are already
        // dropped here.
        List<class_1799> stacks = grantStacks(server, grant);
        if (grant.object() != null && target != null)
            ResearchState.get(server).discovered(target, grant.object().discovery(), true);
        for (class_1799 stack : stacks) deliver(server, playerId, stack, "wish " + grant.title());

        DrasaFen.LOGGER.info("Wish granted to {}: {} ({} stacks{}{})", ownerName, grant.title(),
                stacks.size(), grant.object() == null ? "" : ", object " + grant.object().discovery().readableName(),
                target == null ? ", kept in the mailbox" : "");
        // Particles, sound, title and chat lines are shown only when the wisher is online.
        if (target != null) {
            class_3218 world = (class_3218) target.method_37908();
            world.method_14199(class_2398.field_11220, target.method_23317(), target.method_23318() + 1,
                    target.method_23321(), 60, 0.6, 1.0, 0.6, 0.4);
            world.method_8396(null, target.method_24515(), class_3417.field_14709,
                    class_3419.field_15248, 1.0F, 0.8F);
            target.field_13987.method_14364(new class_5904(class_2561.method_43470(grant.title())
                    .method_27692(class_124.field_1065)));
            target.field_13987.method_14364(new class_5903(class_2561.method_43470(tier.name())
                    .method_27692(class_124.field_1080)));
            // A null or blank keeperLine falls back to a fixed line.
            keeper(target, grant.keeperLine() == null || grant.keeperLine().isBlank()
                    ? "So it is wished, so it shall be." : grant.keeperLine());
            Skyblock.wished(target, tier.level());
            // The tagline is read only when there is an object and its effectReasons map exists.
            // Otherwise the suffix below is empty.
            Object tagline = grant.object() == null || grant.object().discovery().effectReasons() == null ? null
                    : grant.object().discovery().effectReasons().get("tagline");
            NativeApi.message(target, class_2561.method_43470("Granted: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(grant.title()).method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43470(tagline == null ? "" : " — " + tagline)
                            .method_27695(class_124.field_1080, class_124.field_1056)), false);
        }
        // Everyone else is told. When the wisher is offline, target is null and every online
        // player gets the line.
        for (class_3222 other : server.method_3760().method_14571()) {
            if (other != target) NativeApi.message(other, class_2561.method_43470(ownerName + " wished for ")
                    .method_27692(class_124.field_1080).method_10852(class_2561.method_43470(grant.title())
                    .method_27692(class_124.field_1065)), false);
        }
    }

    /**
     * Rebuilds the plan into concrete stacks at grant time. Each entry is re-parsed and re-checked
     * for wish currency, then split into stacks no larger than its per-stack limit. Any failing
     * entry is skipped without stopping the rest.
     */
    private static List<class_1799> grantStacks(MinecraftServer server, ModelService.WishGrant grant) {
        List<class_1799> stacks = new ArrayList<>();
        int vanillaStacks = 0;
        for (String[] entry : grant.items()) {
            try {
                class_1799 prototype = grantStack(server, entry[0]);
                int count = GrantLimits.count(entry[1]);
                if (WishDrops.active(server)) checkNoWishCurrency(prototype, 0, new int[] {512});
                vanillaStacks = GrantLimits.addStacks(vanillaStacks, count, prototype.method_7914());
                // A count of 100 with a limit of 64 yields one stack of 64, then 36. A count of 0
                // or less adds nothing.
                while (count > 0) {
                    class_1799 stack = prototype.method_46651(Math.min(count, prototype.method_7914()));
                    count -= stack.method_7947();
                    stacks.add(stack);
                }
            } catch (Exception e) {
                // The failure is only logged, and the player still receives every other entry.
                DrasaFen.LOGGER.warn("Wish item skipped {}: {}", entry[0], e.toString());
            }
        }
        // The new object, if any, becomes one extra stack after all the vanilla ones.
        if (grant.object() != null) stacks.add(Stacks.create(grant.object().discovery()));
        return stacks;
    }

    // ── mailbox: items never vanish into offline players ─────────────────────

    private static final Map<java.util.UUID, java.util.List<String>> MAIL = new HashMap<>();

    /**
     * The mailbox lives at drasafen/mailbox.json under the path resolved for
     * class_5218.field_24188.
     */
    private static java.nio.file.Path mailFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("drasafen/mailbox.json");
    }

    /** Given to the player now, or kept in the mailbox until they are back. */
    static void deliver(MinecraftServer server, UUID playerId, class_1799 stack, String reason) {
        // Null or empty stacks are ignored rather than mailed.
        if (stack == null || stack.method_7960()) return;
        class_3222 holder = server.method_3760().method_14602(playerId);
        // Direct insertion only for a player who is online, passes method_5805, is not flagged by
        // method_14239 and is not in a dream trial. Anyone else gets the stack in the mailbox.
        if (holder != null && holder.method_5805() && !holder.method_14239() && !DreamTrials.active(holder)) {
            holder.method_31548().method_7398(stack);
            return;
        }
        queueMail(server, playerId, stack, reason);
    }

    /**
     * Each stack is stored as the text form of NativeApi.saveStack, and the whole mailbox is
     * rewritten on every queued item.
     */
    private static void queueMail(MinecraftServer server, UUID playerId, class_1799 stack, String reason) {
        MAIL.computeIfAbsent(playerId, ignored -> new ArrayList<>())
                .add(NativeApi.saveStack(stack, server.method_30611()).toString());
        saveMail(server);
        DrasaFen.LOGGER.info("Kept {} x{} for offline player {} ({})",
                stack.method_7964().getString(), stack.method_7947(), playerId, reason);
    }

    /**
     * Writes every player's mail each time. A failure is only logged, and the in-memory mail stays
     * until the next successful save.
     */
    private static void saveMail(MinecraftServer server) {
        try {
            JsonObject all = new JsonObject();
            MAIL.forEach((player, items) -> {
                JsonArray array = new JsonArray();
                items.forEach(array::add);
                all.add(player.toString(), array);
            });
            java.nio.file.Path file = mailFile(server);
            Files.createDirectories(file.getParent());
            Files.writeString(file, all.toString());
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("Mailbox not saved: {}", e.toString());
        }
    }

    /**
     * A missing file leaves the mailbox empty. A parse error part-way through keeps the entries
     * already read and logs the rest as unreadable.
     */
    private static void loadMail(MinecraftServer server) {
        MAIL.clear();
        try {
            java.nio.file.Path file = mailFile(server);
            if (!Files.isRegularFile(file)) return;
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file))
                    .getAsJsonObject().entrySet()) {
                java.util.List<String> items = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(item -> items.add(item.getAsString()));
                MAIL.put(java.util.UUID.fromString(entry.getKey()), items);
            }
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("Mailbox unreadable: {}", e.toString());
        }
    }

    /** Hands over everything the mail brought, at join or respawn. */
    static void openMail(class_3222 player) {
        // A refused player keeps their mail for a later join or respawn.
        if (!player.method_5805() || player.method_14239() || DreamTrials.active(player)) return;
        // The list is taken out before delivery. An entry that fails to parse is logged and not
        // put back.
        java.util.List<String> items = MAIL.remove(player.method_5667());
        if (items == null || items.isEmpty()) return;
        MinecraftServer server = player.method_37908().method_8503();
        int given = 0;
        for (String nbt : items) {
            try {
                java.util.Optional<class_1799> stack = NativeApi.parseStack(server.method_30611(),
                        class_2522.method_10718(nbt));
                if (stack.isPresent()) { player.method_31548().method_7398(stack.get()); given++; }
            } catch (Exception e) {
                DrasaFen.LOGGER.warn("Mailbox item unreadable: {}", e.toString());
            }
        }
        // Saved after removal, so delivered mail is not handed over again after a restart.
        saveMail(server);
        // Counts only the stacks actually given; three entries with one unreadable produce
        // "Delivered 2 items".
        keeper(player, "Delivered " + given + " item" + (given == 1 ? "" : "s")
                + " completed while you were away.");
        DrasaFen.LOGGER.info("Mailbox opened by {}: {} items", player.method_5477().getString(), given);
    }

    /**
     * Every player-facing keeper line carries the same "/imagine · " prefix.
     */
    static void keeper(class_3222 player, String line) {
        NativeApi.message(player, class_2561.method_43470("/imagine · ").method_27692(class_124.field_1076)
                .method_10852(class_2561.method_43470(line)
                        .method_27692(class_124.field_1068)), false);
    }

    /**
     * Static members only; never instantiated.
     */
    private WishRitual() {}
}

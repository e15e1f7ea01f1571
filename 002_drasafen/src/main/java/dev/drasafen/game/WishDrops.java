/*
 * Ties the wish-drop economy to server events, keeping one Holder per server, weakly keyed, with
 * the economy, a failed flag and a set of encounter entity ids. The Holder is created on
 * SERVER_STARTED, flushed every 200 ticks and on stopping, and removed once the server has
 * stopped. Rewards reach roll along three paths: mob deaths through AFTER_DEATH, container loot
 * through appendContainerLoot using tables recorded on ALL_LOADED, and dropAt, which picks the
 * nearest eligible player in a radius. roll asks the economy whether the attempt wins and then
 * draws tier 1 to 3. Any exception from the economy sets failed, after which rolls and flushes do
 * nothing and economy() throws for that Holder.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.SoloWishPolicy;
import dev.drasafen.core.WishDropEconomy;
import dev.drasafen.core.WishLootPolicy;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1542;
import net.minecraft.class_1550;
import net.minecraft.class_1564;
import net.minecraft.class_1584;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_47;
import net.minecraft.class_52;
import net.minecraft.class_5218;
import net.minecraft.class_7260;

public final class WishDrops {

	/**
	 * Per-server state in which economy stays null if startup loading threw; failed is only ever
	 * set to true, never cleared.
	 */
	private static final class Holder {
		WishDropEconomy economy;
		boolean failed;
		/**
		 * Holds ids added by registerEncounter, and each one is removed when that entity dies so
		 * the kill counts as BOSS.
		 */
		java.util.Set<UUID> encounters = new java.util.HashSet<>();
	}

	/**
	 * Weak keys mean the map does not itself keep a server object alive, and SERVER_STOPPED also
	 * removes the entry explicitly.
	 */
	private static final Map<net.minecraft.server.MinecraftServer, Holder> SERVERS =
			new WeakHashMap<>();

	/**
	 * Reports active when there is no Holder or no economy yet, so only a loaded config with
	 * enabled false turns drops off; a null server gives false.
	 */
	public static boolean active(net.minecraft.server.MinecraftServer server) {
		if (server == null) return false;
		var holder = SERVERS.get(server);
		return holder == null || holder.economy == null || holder.economy.config().enabled;
	}

	public static void init() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// The Holder is stored before loading, so if loading fails it stays in the map marked
			// failed, and the other methods check that flag and stop.
			var holder = new Holder();
			SERVERS.put(server, holder);
			try {
				var directory = FabricLoader.getInstance().getConfigDir();
				// method_3816 picks both the file name and the loader; configFile makes the same
				// choice, so reload and saving use the same file.
				WishDropEconomy.Config config = server.method_3816()
						? WishDropEconomy.Config.load(directory.resolve("drasafen-wishes.json"))
						: SoloWishPolicy.Config.load(directory.resolve("drasafen-solo-wishes.json"));
				holder.economy = new WishDropEconomy(
						server.method_27050(class_5218.field_24188).resolve("drasafen/wish-drops"),
						config);
			} catch (Exception e) { fail(holder, e); }
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Flushes pending state whenever method_3780 is a multiple of 200.
			if (server.method_3780() % 200 == 0) flush(server);
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(WishDrops::flush);
		ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, damage) -> {
			// Only kills by an eligible class_3222, made through method_5529, in a class_3218
			// world that is not a dream world go on to a roll.
			if (!(entity.method_37908() instanceof net.minecraft.class_3218 world)
					|| !(damage.method_5529() instanceof class_3222 player) || !eligible(player)
					|| DreamTrials.isDreamWorld(world)) return;
			var holder = SERVERS.get(world.method_8503());
			if (holder == null || holder.failed || holder.economy == null || !active(world.method_8503())) return;

			// Entities tagged ic_tide never drop wishes.
			if (entity.method_5752().contains("ic_tide")) return;
			final WishDropEconomy.Source source;
			// The encounter check runs before any type or origin test, so a registered entity
			// yields BOSS whatever its class; remove also discards the id.
			if (holder.encounters.remove(entity.method_5667())) source = WishDropEconomy.Source.BOSS;
			else {
				if (entity instanceof RobotEntity) return;
				// Entities that are not a WishSpawnOrigin use "" as their origin for both origin
				// checks.
				var origin = entity instanceof WishSpawnOrigin tracked ? tracked.drasafen$spawnOrigin() : "";
				if (WishDropEconomy.excludedOrigin(origin)) return;
				// class_1528 and class_1510 become BOSS once past the excluded-origin check
				// without needing eligibleOrigin, while class_7260 needs it. The three elite
				// classes are tested before class_1588, so they stay ELITE even if they also match
				// class_1588, and any other type drops nothing.
				if (entity instanceof class_1528 || entity instanceof class_1510) source = WishDropEconomy.Source.BOSS;
				else {
					if (!WishDropEconomy.eligibleOrigin(origin)) return;
					if (entity instanceof class_7260) source = WishDropEconomy.Source.BOSS;
					else if (entity instanceof class_1550 || entity instanceof class_1564
							|| entity instanceof class_1584) source = WishDropEconomy.Source.ELITE;
					else if (entity instanceof class_1588) source = WishDropEconomy.Source.HOSTILE;
					else return;
				}
			}
			// A tier of 0 means no drop; 1 to 3 pick the item that method_5775 is given.
			var tier = roll(holder, player, source, entity.method_24515(), world.method_8409().method_43058());
			if (tier > 0) entity.method_5775(reward(tier));
		});

		LootTableEvents.ALL_LOADED.register((resources, registries) -> {
			// Each loot table id string is matched by WishLootPolicy.reward, and matching tables
			// are stored by object, not by id.
			for (var id : registries.method_10235()) {
				WishLootPolicy.reward(id.toString()).ifPresent(
						reward -> LOOT_TABLES.put(registries.method_10223(id), reward));
			}
		});
	}

	/**
	 * synchronizedMap wraps the WeakHashMap, so the puts during loading and the gets from
	 * appendContainerLoot go through one lock.
	 */
	private static final Map<class_52, WishLootPolicy.Reward> LOOT_TABLES =
			java.util.Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Tables absent from LOOT_TABLES add nothing, and a positive tier adds one wish item to the
	 * drops.
	 */
	public static void appendContainerLoot(class_52 table, class_47 context,
			java.util.function.Consumer<class_1799> drops) {
		var reward = LOOT_TABLES.get(table);
		if (reward == null) return;
		var tier = containerReward(context, reward);
		if (tier > 0) drops.accept(reward(tier));
	}

	static Path configFile(net.minecraft.server.MinecraftServer server) {
		return FabricLoader.getInstance().getConfigDir()
				.resolve(server.method_3816() ? "drasafen-wishes.json" : "drasafen-solo-wishes.json");
	}

	/**
	 * Throws IllegalStateException when no usable economy exists, and the command handlers turn
	 * that into an error reply.
	 */
	static WishDropEconomy economy(net.minecraft.server.MinecraftServer server) {
		var holder = SERVERS.get(server);
		if (holder == null || holder.failed || holder.economy == null)
			throw new IllegalStateException("Wish drops are unavailable; repair the config or acquisition history first");
		return holder.economy;
	}

	/**
	 * The steps run in order: validate with checked, refuse a regionBlocks change, flush pending
	 * state, optionally save, and apply last. A throw at any earlier step therefore stops before
	 * economy.configure runs.
	 */
	static void configure(net.minecraft.server.MinecraftServer server, WishDropEconomy.Config config, boolean save)
			throws java.io.IOException {
		var economy = economy(server);
		config.checked();
		if (config.regionBlocks != economy.config().regionBlocks)
			throw new IllegalArgumentException("regionBlocks cannot change: existing chest receipts must keep their partition");
		economy.flush();
		if (save) config.save(configFile(server));
		economy.configure(config);
	}

	/**
	 * Loads with the same loader choice as startup and passes save as false, since the file itself
	 * is the source being read.
	 */
	static void reload(net.minecraft.server.MinecraftServer server) throws java.io.IOException {
		var file = configFile(server);
		configure(server, server.method_3816()
				? WishDropEconomy.Config.load(file)
				: SoloWishPolicy.Config.load(file), false);
	}

	/**
	 * Does nothing when the entity's server has no Holder.
	 */
	static void registerEncounter(class_1297 entity) {
		var holder = SERVERS.get(entity.method_37908().method_8503());
		if (holder != null) holder.encounters.add(entity.method_5667());
	}

	/**
	 * Picks the eligible player whose squared distance to the block centre is smallest and at most
	 * radius squared; with a radius of 16 that limit is 256. A null Holder is handled inside roll.
	 */
	static boolean dropAt(class_3218 world, class_2338 at, WishDropEconomy.Source source, int radius) {
		var player = world.method_18766(WishDrops::eligible).stream()
				.filter(p -> p.method_5707(class_243.method_24953(at)) <= radius * radius)
				.min(java.util.Comparator.comparingDouble(p -> p.method_5707(class_243.method_24953(at)))).orElse(null);
		var holder = SERVERS.get(world.method_8503());
		if (player == null) return false;
		var tier = roll(holder, player, source, at, world.method_8409().method_43058());
		if (tier == 0) return false;
		// The item is placed at the block's x and z plus 0.5, then given an upward velocity of 0.1
		// before spawning.
		var item = new class_1542(world, at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, reward(tier));
		item.method_18800(0, 0.1, 0);
		item.method_5834(true);
		return world.method_8649(item);
	}

	private static boolean eligible(class_3222 player) {
		return player.method_5805() && !player.method_7325() && !player.method_7337() && !DreamTrials.active(player);
	}

	/**
	 * Tier 1 maps to shard, 2 to crystal and 3 to heart, and any other value throws.
	 */
	private static class_1799 reward(int tier) {
		var item = switch (tier) {
			case 1 -> DrasaFen.WISH_SHARD;
			case 2 -> DrasaFen.WISH_CRYSTAL;
			case 3 -> DrasaFen.WISH_HEART;
			default -> throw new IllegalArgumentException("Unknown wish tier");
		};
		return new class_1799(item);
	}

	/**
	 * Returns 0 for a missing or failed Holder or a lost roll; otherwise returns config.tier from
	 * a second random draw, separate from the random passed in. The economy supplies earned and
	 * attempts to the chance lambda, and exceptions mark the Holder failed.
	 */
	private static int roll(Holder holder, class_3222 player, WishDropEconomy.Source source,
			class_2338 at, double random) {
		if (holder == null || holder.failed || holder.economy == null) return 0;
		try {
			var owner = player.method_5667();
			var dimension = player.method_37908().method_27983().method_29177().toString();
			// Wall-clock milliseconds are passed to the economy as the roll time.
			long now = System.currentTimeMillis();
			var config = holder.economy.config();
			int difficulty = player.method_37908().method_8407().method_5461();
			// Starter entitlement is evaluated before the roll.
			boolean starter = config.starter(source, holder.economy.earned(owner));
			boolean won = holder.economy.roll(owner, source, dimension, at.method_10263(), at.method_10260(), random, now,
					(earned, attempts) -> WishDropEconomy.chance(config, source, difficulty, earned, attempts));
			return won ? config.tier(source, starter, player.method_37908().method_8409().method_43058()) : 0;
		} catch (Exception e) { fail(holder, e); return 0; }
	}

	private static void flush(net.minecraft.server.MinecraftServer server) {
		var holder = SERVERS.get(server);
		if (holder == null || holder.failed || holder.economy == null) return;
		try { holder.economy.flush(); } catch (Exception e) { fail(holder, e); }
	}

	/**
	 * Only marks the Holder failed and logs the error, with no retry, so the flag stays set until
	 * SERVER_STARTED creates a new Holder.
	 */
	private static void fail(Holder holder, Exception e) {
		holder.failed = true;
		DrasaFen.LOGGER.error("Wish drops stopped to preserve acquisition history; repair config/state before restarting", e);
	}

	/**
	 * Needs the field_24424 origin, and the player is null unless the field_1226 entity is an
	 * eligible class_3222. For chests the position is claimed even when the player is null, and
	 * that case then returns 0.
	 */
	private static int containerReward(class_47 context, WishLootPolicy.Reward reward) {
		var world = context.method_299();
		var holder = SERVERS.get(world.method_8503());
		if (holder == null || holder.failed || holder.economy == null
				|| !active(world.method_8503()) || DreamTrials.isDreamWorld(world)) return 0;
		var origin = context.method_296(net.minecraft.class_181.field_24424);
		if (origin == null) return 0;
		var at = class_2338.method_49638(origin);
		var entity = context.method_296(net.minecraft.class_181.field_1226);
		var player = entity instanceof class_3222 p && eligible(p) ? p : null;
		if (reward.perPlayer() && player == null) return 0;
		try {
			var dimension = world.method_27983().method_29177().toString();
			// Vaults are claimed per player, chests once per position.
			boolean first = reward.perPlayer()
					? holder.economy.claimVault(player.method_5667(), dimension, at.method_10263(), at.method_10264(), at.method_10260())
					: holder.economy.claimChest(dimension, at.method_10263(), at.method_10264(), at.method_10260());
			return first && player != null
					? roll(holder, player, reward.source(), at, context.method_294().method_43058()) : 0;
		} catch (Exception e) { fail(holder, e); return 0; }
	}
}

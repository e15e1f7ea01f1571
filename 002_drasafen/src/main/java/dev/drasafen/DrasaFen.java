package dev.drasafen;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.drasafen.agent.AgentBridge;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.Captive;
import dev.drasafen.game.CrafterBlock;
import dev.drasafen.game.CrafterEntity;
import dev.drasafen.game.CrafterMenu;
import dev.drasafen.game.CreativeWorkshop;
import dev.drasafen.game.DiscoveryArmorItem;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.DiscoveryBowItem;
import dev.drasafen.game.DiscoveryCrossbowItem;
import dev.drasafen.game.DiscoveryItem;
import dev.drasafen.game.DreamBorders;
import dev.drasafen.game.DreamTrials;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.ModelRepair;
import dev.drasafen.game.Network;
import dev.drasafen.game.PanelSessions;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Skyblock;
import dev.drasafen.game.SoloModes;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishDropCommands;
import dev.drasafen.game.WishItem;
import dev.drasafen.game.WishRitual;
import dev.drasafen.game.WorldRules;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.JavaRuntime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1738;
import net.minecraft.class_1740;
import net.minecraft.class_1741;
import net.minecraft.class_1744;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_6880;
import net.minecraft.class_7701;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static net.minecraft.class_2170.method_9244;
import static net.minecraft.class_2170.method_9247;

public class DrasaFen implements ModInitializer {
	public static final String MOD = "drasafen";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD);

	/**
	 * Every registration goes through here, so all ids share the MOD namespace.
	 */
	public static class_2960 id(String path) { return class_2960.method_60655(MOD, path); }

	// Blocks
	public static final CrafterBlock CRAFTER = new CrafterBlock(class_4970.class_2251.method_9630(class_2246.field_16329).method_9632(2.5f));
	/**
	 * Same as CRAFTER except for a constant 7 in the per-state setting that
	 * DiscoveryBlock::luminance fills for the discovery block.
	 */
	public static final CrafterBlock ASTRAL_CRAFTER = new CrafterBlock(class_4970.class_2251.method_9630(class_2246.field_16329)
			.method_9632(2.5f).method_9631(state -> 7));
	public static final DiscoveryBlock DISCOVERY_BLOCK = new DiscoveryBlock(
			class_4970.class_2251.method_9630(class_2246.field_10340).method_9632(1.5f).method_22488()
					.method_9631(DiscoveryBlock::luminance));
	public static final class_2248 HEART = new class_2248(class_4970.class_2251.method_9630(class_2246.field_27159).method_9632(3f)
			.method_9631(state -> 12));

	/**
	 * Keys are family names plus "bow", "crossbow", "arrow" and "armor_<slot>". Insertion order
	 * follows registration order.
	 */
	public static final Map<String, class_1792> ITEMS = new LinkedHashMap<>();
	/**
	 * These stay null until onInitialize has run, so nothing may read them earlier.
	 */
	public static class_2591<CrafterEntity> CRAFTER_BE;
	public static class_2591<DiscoveryBlock.Data> DISCOVERY_BE;
	public static class_3917<CrafterMenu> MENU;
	public static class_1299<RobotEntity> ROBOT;
	public static class_1299<ScriptBodyEntity> SCRIPT_BODY;
	public static class_1792 BOOK, WISH_SHARD, WISH_CRYSTAL, WISH_HEART;

	/**
	 * The id is not read. Each call returns a fresh settings object, so a limit chained onto one
	 * item never carries over to another.
	 */
	private static class_1792.class_1793 itemSettings(String id) {
		return new class_1792.class_1793();
	}

	/**
	 * Returns the registered instance with its own type T, so callers keep the subclass.
	 */
	private static <T extends class_1792> T item(String id, T item) {
		return class_2378.method_10230(class_7923.field_41178, id(id), item);
	}

	/**
	 * The block and its item are registered under the same id.
	 */
	private static void block(String id, class_2248 block) {
		class_2378.method_10230(class_7923.field_41175, id(id), block);
		item(id, new class_1747(block, itemSettings(id)));
	}

	@Override
	public void onInitialize() {
		ProcessorScreenHandler.init();
		PanelSessions.init();
		block("crafter", CRAFTER);
		block("astral_crafter", ASTRAL_CRAFTER);
		block("heart", HEART);
		// No block item is registered here. The family loop below registers "discovery_" + "block"
		// = "discovery_block" as this block's item, so calling block() here would register the
		// same item id twice.
		class_2378.method_10230(class_7923.field_41175, id("discovery_block"), DISCOVERY_BLOCK);
		// Both crafter variants share one block entity type, so this must come after both blocks
		// exist.
		CRAFTER_BE = class_2378.method_10230(class_7923.field_41181, id("crafter"),
				FabricBlockEntityTypeBuilder.create(CrafterEntity::new, CRAFTER, ASTRAL_CRAFTER).build());
		DISCOVERY_BE = class_2378.method_10230(class_7923.field_41181, id("discovery"),
				FabricBlockEntityTypeBuilder.create(DiscoveryBlock.Data::new, DISCOVERY_BLOCK).build());
		MENU = class_2378.method_10230(class_7923.field_41187, id("crafter"),
				new class_3917<>(CrafterMenu::new, class_7701.field_40182));

		// Keys are the bare family names and item ids are "discovery_<family>". "block" gets a
		// placing item for DISCOVERY_BLOCK, "device" stacks to 1 and every other family stacks to
		// 64.
		for (String family : List.of("material", "food", "weapon", "tool", "block", "robot", "consumable", "device")) {
			ITEMS.put(family, item("discovery_" + family,
					family.equals("block")
							? new class_1747(DISCOVERY_BLOCK, itemSettings("discovery_" + family))
							: new DiscoveryItem(itemSettings("discovery_" + family)
									.method_7889(family.equals("device") ? 1 : 64))));
		}
		ITEMS.put("bow", item("discovery_bow", new DiscoveryBowItem(itemSettings("discovery_bow").method_7889(1))));
		ITEMS.put("crossbow", item("discovery_crossbow", new DiscoveryCrossbowItem(itemSettings("discovery_crossbow").method_7889(1))));
		ITEMS.put("arrow", item("discovery_arrow", new class_1744(itemSettings("discovery_arrow"))));
		class_6880<class_1741> armorMaterial = class_1740.field_7897;
		// One piece per listed slot, e.g. key "armor_<name>" and item "discovery_armor_<name>",
		// with <name> taken from the slot.
		for (class_1738.class_8051 slot : List.of(class_1738.class_8051.field_41934, class_1738.class_8051.field_41935, class_1738.class_8051.field_41936, class_1738.class_8051.field_41937)) {
			String id = "armor_" + slot.method_48399().method_5923();
			ITEMS.put(id, item("discovery_" + id, new DiscoveryArmorItem(armorMaterial, slot, itemSettings("discovery_" + id).method_7889(1))));
		}

		// Tiers 1, 2 and 3 here match the 1..3 range accepted by /ic wishfor.
		WISH_SHARD = item("wish_shard", new WishItem(1, itemSettings("wish_shard").method_7894(class_1814.field_8907)));
		WISH_CRYSTAL = item("wish_crystal", new WishItem(2, itemSettings("wish_crystal").method_7894(class_1814.field_8903)));
		WISH_HEART = item("wish_heart", new WishItem(3, itemSettings("wish_heart").method_7894(class_1814.field_8904).method_7889(16)
				.method_57349(class_9334.field_49641, true).method_24359()));

		BOOK = item("journal", new class_1792(itemSettings("journal").method_7889(1)) {
			@Override
			public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
				// Only a server player opens the page; on the other side the stack is just handed
				// back. The arguments match /ic book.
				if (player instanceof class_3222 sp) Network.page(sp, "", 0);
				return class_1271.method_29237(player.method_5998(hand), world.field_9236);
			}
		});

		ROBOT = class_2378.method_10230(class_7923.field_41177, id("robot"),
				class_1299.class_1300.method_5903(RobotEntity::new, class_1311.field_6294).method_17687(0.65f, 1.25f)
						.method_27299(48).method_27300(3).method_5905(MOD + ":robot"));
		// Attributes are registered right after the type, because they are keyed by it.
		FabricDefaultAttributeRegistry.register(ROBOT, RobotEntity.attributes());
		SCRIPT_BODY = class_2378.method_10230(class_7923.field_41177, id("script_body"),
				class_1299.class_1300.method_5903(ScriptBodyEntity::new, class_1311.field_17715).method_17687(0.25f, 0.25f)
						.method_27299(64).method_27300(1).method_5905(MOD + ":script_body"));

		class_2378.method_10230(class_7923.field_44687, id("discoveries"),
				FabricItemGroup.builder().method_47321(class_2561.method_43470("/imagine"))
						.method_47320(() -> new class_1799(CRAFTER)).method_47317((ctx, entries) -> {
					entries.method_45421(CRAFTER);
					entries.method_45421(WISH_SHARD);
					entries.method_45421(WISH_CRYSTAL);
					entries.method_45421(WISH_HEART);
				}).method_47324());
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries ->
				entries.addAfter(class_1802.field_8465, CRAFTER));

		Network.init();
		WorldRules.init();
		DreamBorders.init();
		DreamTrials.init();
		WishRitual.init();
		SoloModes.init();
		Skyblock.init();
		Captive.init();
		BuildQueue.init();
		AgentBridge.init();
		// Services close while the server is stopping; the Java runtime and programs are released
		// only after it has fully stopped.
		ServerLifecycleEvents.SERVER_STOPPING.register(GameServices::close);
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			if (server.method_3816()) JavaPrograms.warm();
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			JavaRuntime.clear();
			JavaPrograms.release();
		});
		// Runs passive armor scripts for every worn program-backed armor piece.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (server.method_3780() % 10 != 0) return; // ~2 Hz
			for (class_3222 player : server.method_3760().method_14571())
				for (class_1304 slot : List.of(
						class_1304.field_6169, class_1304.field_6174,
						class_1304.field_6172, class_1304.field_6166)) {
					// A stack without a definition, without a program, or of any family other than
					// "armor" is skipped.
					class_1799 stack = player.method_6118(slot);
					Discovery d = Stacks.definition(stack);
					if (d != null && d.program() != null && d.family().equals("armor"))
						ScriptRuntime
								.item("on_wear", stack, player, null, 0.5);
				}
		});

		// A requires() on a node hides its whole subtree. Subcommands without one are open to
		// every player, and the others need permission level 2. Captive's and the skyblock
		// subcommands also appear only while that mode is active.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
				method_9247("ic").then(WishDropCommands.tree())
										.then(method_9247("ai").executes(c -> CreativeWorkshop.setup(c.getSource().method_9207())))
						.then(method_9247("wake").executes(c -> { DreamTrials.control(c.getSource().method_9207(),
								"wake"); return 1; }))
						.then(method_9247("reload").requires(s -> s.method_9259(2))
								.executes(c -> CreativeWorkshop.reload(c.getSource().method_9207())))
								.then(method_9247("revise").requires(s -> s.method_9259(2))
										.then(method_9244("change", greedyString()).executes(c -> CreativeWorkshop.revise(
												c.getSource().method_9207(), getString(c, "change")))))
								.then(method_9247("improve").requires(s -> s.method_9259(2))
										.then(method_9244("feedback", greedyString()).executes(c -> CreativeWorkshop.improve(
												c.getSource().method_9207(), getString(c, "feedback")))))
								.then(method_9247("script").executes(c -> CreativeWorkshop.source(c.getSource().method_9207())))
								.then(method_9247("resume").executes(c -> CreativeWorkshop.resume(c.getSource().method_9207())))
						.then(method_9247("imagine").requires(s -> s.method_9259(2))
								.then(method_9244("concept", greedyString()).executes(c -> CreativeWorkshop.imagine(
										c.getSource().method_9207(), getString(c, "concept")))))
								.then(method_9247("book").executes(c -> {
								// Opens the same page as using the journal.
								Network.page(c.getSource().method_9207(), "", 0); return 1; }))
								.then(method_9247("remodel").executes(c -> ModelRepair.start(c.getSource().method_9207())))
								.then(method_9247("physics").executes(c -> ModelRepair.block(c.getSource().method_9207(), false)))
								.then(method_9247("complete").executes(c -> CreativeWorkshop.complete(c.getSource().method_9207())))
								.then(method_9247("classify").executes(c -> ModelRepair.classify(c.getSource().method_9207())))
								.then(method_9247("refresh").executes(c -> ModelRepair.refresh(c.getSource().method_9207())))
								.then(method_9247("mod").requires(s -> s.method_9259(2))
										.then(method_9244("change", greedyString()).executes(c -> WorldRules.create(
												c.getSource(), getString(c, "change")))))
								.then(method_9247("mods").executes(c -> WorldRules.list(c.getSource())))
								.then(method_9247("prompt").requires(s -> s.method_9259(2))
										.executes(c -> CreativeWorkshop.prompt(c.getSource())))
								.then(method_9247("modoff").requires(s -> s.method_9259(2))
										.then(method_9244("number", integer(1)).executes(c -> WorldRules.toggle(
												c.getSource(), getInteger(c, "number"), false))))
						.then(method_9247("modon").requires(s -> s.method_9259(2))
								.then(method_9244("number", integer(1)).executes(c -> WorldRules.toggle(
										c.getSource(), getInteger(c, "number"), true))))
						.then(method_9247("moddel").requires(s -> s.method_9259(2))
								.then(method_9244("number", integer(1)).executes(c -> WorldRules.delete(
										c.getSource(), getInteger(c, "number")))))
						.then(method_9247("modfix").requires(s -> s.method_9259(2))
								.then(method_9244("number", integer(1))
										.then(method_9244("change", greedyString()).executes(c -> WorldRules.revise(
												c.getSource(), getInteger(c, "number"), getString(c, "change"))))))
						.then(Captive.commands()
								.requires(s -> Captive.active(s.method_9211()) || s.method_9259(2)))
						.then(method_9247("void").requires(s -> Skyblock.active(s.method_9211()))
								.executes(c -> Skyblock.status(c.getSource())))
						.then(method_9247("wishfor").requires(s -> s.method_9259(2))
								.then(method_9244("player", StringArgumentType.word())
										.then(method_9244("tier", integer(1, 3)).then(method_9244("wish", greedyString())
												.executes(c -> WishRitual.wishFor(c.getSource(),
														getString(c, "player"), getInteger(c, "tier"),
														getString(c, "wish")))))))
						.then(method_9247("selftest").requires(s -> FabricLoader.getInstance().isDevelopmentEnvironment()
								&& s.method_9259(2)).executes(c -> {
							// The source and server are captured here so the async callback can
							// reply after this method has returned.
							class_2168 source = c.getSource();
							MinecraftServer server = source.method_9211();
							// Compilation is slow work that must not stall the tick thread. Run it
							// off-thread and report the outcome back on the server thread.
							CompletableFuture
									.supplyAsync(JavaPrograms::selfTest)
									.whenComplete((text, error) -> server.execute(() -> {
										// On failure the text is null, so only the error is
										// reported.
										String report = error == null ? text
												: "self-test failed: " + error;
										// Newlines are folded so the result fits on one log line.
										LOGGER.info("Self-test: {}", report.replace("\n", " | "));
										source.method_9226(() -> class_2561.method_43470(report), false);
									}));
							// This reply is sent before the compile result, which is queued back
							// through server.execute.
							source.method_9226(() -> class_2561.method_43470("Compiling two test modules…"), false);
							return 1;
						}))
						.then(method_9247("star")
								.requires(s -> s.method_9259(2)
										&& Skyblock.active(s.method_9211()))
								.executes(c -> Skyblock.star(c.getSource())))
						.then(method_9247("tide")
								.requires(s -> s.method_9259(2)
										&& Skyblock.active(s.method_9211()))
								.executes(c -> Skyblock.tideNow(c.getSource(), false))
								.then(method_9247("herald").executes(c -> Skyblock.tideNow(c.getSource(), true))))
						.then(method_9247("skyblock")
								.requires(s -> s.method_9259(2))
								.then(method_9247("on").executes(c -> Skyblock.mode(c.getSource(), "on")))
								.then(method_9247("off").executes(c -> Skyblock.mode(c.getSource(), "off")))
								.then(method_9247("auto").executes(c -> Skyblock.mode(c.getSource(), "auto")))
								.then(method_9247("stone").then(method_9244("percent", DoubleArgumentType.doubleArg(0.0, 100.0))
										.executes(c -> Skyblock.stone(c.getSource(),
												DoubleArgumentType.getDouble(c, "percent"))))))));
		// Top-level /imagine shortcut.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
				method_9247("imagine").requires(s -> s.method_9259(2))
						.then(method_9244("idea", greedyString()).executes(c -> CreativeWorkshop.imagine(
								c.getSource().method_9207(), getString(c, "idea"))))));
		LOGGER.info("/imagine initialized: wishes, item combinations and persistent creations.");
	}
}

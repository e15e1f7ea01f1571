/*
 * Builds a Brigadier command tree under the literal "wishes" that shows and changes the wish-drop
 * settings, and the allowed check on the root gates every branch. Each setting change goes through
 * edit or preset, which build a config object, pass it to WishDrops.configure with saving on, and
 * reply with a label. Any exception, including WishDrops.economy refusing a failed or missing
 * economy, is turned by failure into an error reply and a result of 0. show only reads the live
 * config, and reload re-reads the config file through WishDrops.reload.
 */
package dev.drasafen.game;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.drasafen.core.WishDropEconomy;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class WishDropCommands {

	/**
	 * Since && binds tighter than ||, the check passes when method_9259(2) holds, or else when all
	 * four parts of the second clause hold: the server is non-null, its method_3816 is false,
	 * method_44023 is non-null, and method_19466 accepts that value's method_7334.
	 */
	public static boolean allowed(class_2168 source) {
		return source.method_9259(2) || source.method_9211() != null && !source.method_9211().method_3816()
				&& source.method_44023() != null && source.method_9211().method_19466(source.method_44023().method_7334());
	}

	public static LiteralArgumentBuilder<class_2168> tree() {
		// The bare "wishes" command runs show, just like "wishes show".
		var root = class_2170.<class_2168>method_9247("wishes").requires(WishDropCommands::allowed).executes(c -> show(c.getSource()));
		root.then(class_2170.method_9247("show").executes(c -> show(c.getSource())));
		root.then(class_2170.method_9247("help").executes(c -> {
			reply(c.getSource(), "/ic wishes show | preset vanilla/grindy | enabled true/false | multiplier 0..10 | starter true/false | " +
					"difficulty true/false | scarcity true/false | repeat true/false\n/ic wishes chance <source> [peaceful/easy/normal/hard] " +
					"<percent>\n/ic wishes tiers <source> <minor%> <great%> <legendary%> (total 100)\n/ic wishes progression " +
					"earned_step/grace_kills/recovery_seconds <value> | reload | reset");
			return 1;
		}));

		var presets = class_2170.<class_2168>method_9247("preset");
		// Each preset literal captures its own name, and that name is passed to
		// WishDropEconomy.Config.preset.
		for (var name : java.util.List.of("vanilla", "grindy"))
			presets.then(class_2170.method_9247(name).executes(c -> preset(c.getSource(), name)));
		root.then(presets);

		// The five toggles share one builder, and the switch picks the config field from the
		// literal name; the list holds only these five names, so every entry matches one case.
		for (var name : java.util.List.of("enabled", "starter", "difficulty", "scarcity", "repeat")) {
			root.then(class_2170.<class_2168>method_9247(name).then(class_2170.method_9244("value", BoolArgumentType.bool())
					.executes(c -> edit(c.getSource(), config -> {
						// The argument is read inside the consumer, which edit runs on its own
						// config object; the label reads the argument again to build the reply
						// text.
						boolean value = BoolArgumentType.getBool(c, "value");
						switch (name) {
							case "enabled" -> config.enabled = value;
							case "starter" -> config.starterWish = value;
							case "difficulty" -> config.difficultyScaling = value;
							case "scarcity" -> config.lifetimeScarcity = value;
							case "repeat" -> config.repeatPenalty = value;
							default -> { }
						}
					}, name + " = " + BoolArgumentType.getBool(c, "value")))));
		}
		// The 0 to 10 bounds are checked by the Brigadier parser, so out-of-range input is
		// rejected before edit is called.
		root.then(class_2170.<class_2168>method_9247("multiplier").then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(0, 10))
				.executes(c -> edit(c.getSource(), config -> config.dropMultiplier = DoubleArgumentType.getDouble(c, "value"),
						"multiplier = " + DoubleArgumentType.getDouble(c, "value")))));

		var chances = class_2170.<class_2168>method_9247("chance");
		var tiers = class_2170.<class_2168>method_9247("tiers");
		var difficulties = new String[] { "peaceful", "easy", "normal", "hard" };
		// Each Source gets one chance subtree and one tiers subtree, both keyed by
		// Config.key(source).
		for (var source : WishDropEconomy.Source.values()) {
			var name = WishDropEconomy.Config.key(source);
			// The percent is stored as a fraction, so an input of 2.5 reaches config.chance as
			// 0.025; the difficulty index is -1, which the reply describes as all difficulties.
			var chance = class_2170.<class_2168>method_9247(name).then(class_2170.method_9244("percent", DoubleArgumentType.doubleArg(0, 100))
					.executes(c -> edit(c.getSource(), config -> config.chance(source, -1, DoubleArgumentType.getDouble(c, "percent") / 100),
							name + " chance = " + DoubleArgumentType.getDouble(c, "percent") + "% on all difficulties")));
			for (int i = 0; i < 4; i++) {
				// The loop index is copied into an effectively final local so each lambda keeps
				// its own value; indices 0 to 3 follow the order of the difficulties array.
				var difficulty = i;
				chance.then(class_2170.<class_2168>method_9247(difficulties[i]).then(class_2170.method_9244("percent", DoubleArgumentType.doubleArg(0, 100))
						.executes(c -> edit(c.getSource(), config -> config.chance(source, difficulty, DoubleArgumentType.getDouble(c, "percent") / 100),
								name + " " + difficulties[difficulty] + " chance = " + DoubleArgumentType.getDouble(c, "percent") + "% (enable difficulty scaling to use it)"))));
			}
			chances.then(chance);

			// The three shares are stored as given under the source key, with no sum check in this
			// builder, even though help asks for a total of 100.
			tiers.then(class_2170.<class_2168>method_9247(name)
					.then(class_2170.method_9244("minor", DoubleArgumentType.doubleArg(0, 100))
					.then(class_2170.method_9244("great", DoubleArgumentType.doubleArg(0, 100))
					.then(class_2170.method_9244("legendary", DoubleArgumentType.doubleArg(0, 100))
					.executes(c -> edit(c.getSource(), config -> config.tierWeights.put(name, new double[] {
							DoubleArgumentType.getDouble(c, "minor"), DoubleArgumentType.getDouble(c, "great"),
							DoubleArgumentType.getDouble(c, "legendary") }),
							name + " tier shares updated"))))));
		}
		root.then(chances).then(tiers);

		// Each progression value has its own parser bounds, so earned_step must lie between 0.001
		// and 1000, grace_kills between 1 and 10000, and recovery_seconds between 60 and
		// 31,622,400.
		root.then(class_2170.<class_2168>method_9247("progression")
				.then(class_2170.<class_2168>method_9247("earned_step").then(class_2170.method_9244("value", DoubleArgumentType.doubleArg(0.001, 1000))
						.executes(c -> edit(c.getSource(), config -> config.earnedPerDifficultyStep = DoubleArgumentType.getDouble(c, "value"),
								"earned step updated"))))
				.then(class_2170.<class_2168>method_9247("grace_kills").then(class_2170.method_9244("value", IntegerArgumentType.integer(1, 10000))
						.executes(c -> edit(c.getSource(), config -> config.hostileGraceKills = IntegerArgumentType.getInteger(c, "value"),
								"grace kills updated"))))
				.then(class_2170.<class_2168>method_9247("recovery_seconds").then(class_2170.method_9244("value", IntegerArgumentType.integer(60, 31_622_400))
						.executes(c -> edit(c.getSource(), config -> config.repeatRecoverySeconds = IntegerArgumentType.getInteger(c, "value"),
								"repeat recovery updated")))));

		// Reset uses the "grindy" preset when method_3816 is true and "vanilla" otherwise.
		root.then(class_2170.<class_2168>method_9247("reset").executes(c -> preset(c.getSource(),
				c.getSource().method_9211().method_3816() ? "grindy" : "vanilla")));
		root.then(class_2170.method_9247("reload").executes(c -> {
			try { WishDrops.reload(c.getSource().method_9211()); reply(c.getSource(), "Wish settings reloaded. Acquisition history is unchanged."); return 1; }
			catch (Exception e) { return failure(c.getSource(), e); }
		}));
		return root;
	}

	/**
	 * The preset keeps the current regionBlocks, because configure rejects any config whose
	 * regionBlocks differs from the active one; without this copy, a preset with another value
	 * would always fail.
	 */
	private static int preset(class_2168 source, String name) {
		try {
			var config = WishDropEconomy.Config.preset(name);
			config.regionBlocks = WishDrops.economy(source.method_9211()).config().regionBlocks;
			WishDrops.configure(source.method_9211(), config, true);
			reply(source, "Wish preset: " + name + ". Saved and active; acquisition history is unchanged.");
			return 1;
		} catch (Exception e) { return failure(source, e); }
	}

	private static int edit(class_2168 source, Consumer<WishDropEconomy.Config> edit, String label) {
		try {
			// The consumer gets the object returned by copy(), and nothing reaches the economy
			// until configure has passed its checks.
			var config = WishDrops.economy(source.method_9211()).config().copy();
			edit.accept(config);
			WishDrops.configure(source.method_9211(), config, true);
			reply(source, "Wish " + label + ". Saved and active.");
			return 1;
		} catch (Exception e) { return failure(source, e); }
	}

	/**
	 * The difficulty comes from method_5461 and goes to config.base as an int index. Locale.ROOT
	 * keeps the decimal point a dot. A base of 0.025 prints as "2.500%".
	 */
	private static int show(class_2168 source) {
		try {
			var config = WishDrops.economy(source.method_9211()).config();
			var difficulty = source.method_9225().method_8407().method_5461();
			reply(source, "Wish drops: " + config.enabled + " | multiplier " + config.dropMultiplier + " | starter Minor " + config.starterWish +
					" | difficulty scaling " + config.difficultyScaling + " | lifetime scarcity " + config.lifetimeScarcity + " | repeat penalty " + config.repeatPenalty);
			reply(source, "Base chances at current difficulty, before multiplier/scarcity; tier shares = Minor / Great / Legendary:");
			for (var s : WishDropEconomy.Source.values()) {
				var shares = config.tiers(s);
				reply(source, String.format(Locale.ROOT, "%s: %.3f%% | %.2f / %.2f / %.2f", WishDropEconomy.Config.key(s), config.base(s, difficulty) * 100, shares[0], shares[1], shares[2]));
			}
			reply(source, "Scarcity step: " + config.earnedPerDifficultyStep + " wishes | hostile grace: " +
					config.hostileGraceKills + " | repeat recovery: " + config.repeatRecoverySeconds + "s. Config: " +
					WishDrops.configFile(source.method_9211()).getFileName() + ". /ic wishes help");
			return 1;
		} catch (Exception e) { return failure(source, e); }
	}

	private static void reply(class_2168 source, String message) {
		// Sends the text as plain feedback, with false as the second argument.
		source.method_9226(() -> class_2561.method_43470(message), false);
	}

	/**
	 * Sends the exception message as an error and returns 0, so Brigadier counts the command as
	 * having produced no result.
	 */
	private static int failure(class_2168 source, Exception error) {
		source.method_9213(class_2561.method_43470("Wish settings unchanged: " + error.getMessage()));
		return 0;
	}

	private WishDropCommands() {}
}

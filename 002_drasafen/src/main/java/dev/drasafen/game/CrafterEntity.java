/*
 * Holds a three-slot block inventory. Two ingredient stacks are sent to an asynchronous discovery
 * service, and when it answers they are partly consumed to put a result in the third slot. combine
 * starts a request on the server and sets status to working. Progress and completion callbacks run
 * back on the server thread and are ignored unless the nonce they captured still matches, so
 * cancel, a reload or a newer request drops older answers. status and error are saved with the
 * items, while phase and the nonce are not. properties exposes status and phase to the menu.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.AISetup;

import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3908;
import net.minecraft.class_3913;
import net.minecraft.class_7225;
import net.minecraft.class_9276;
import net.minecraft.class_9288;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public class CrafterEntity extends class_2586
		implements class_1263, class_3908 {
	/**
	 * Slots 0 and 1 hold the ingredients and slot 2 holds the output; each slot starts as
	 * class_1799.field_8037.
	 */
	private final class_2371<class_1799> items = class_2371.method_10213(3,
			class_1799.field_8037);
	// 0 = idle, 1 = working, 2 = done, 3 = failed
	public int status = 0;
	/**
	 * Set only through fail and saved with status; a new combine clears it.
	 */
	public String error = "";
	/**
	 * Progress step reported by the service for the current request; reset to 0 by each combine
	 * and never saved.
	 */
	private int phase;
	// Bumped to invalidate pending discovery callbacks
	private long nonce = 0;
	/**
	 * Index 0 reads and writes status, every other index maps to phase, and method_17389 reports
	 * two values.
	 */
	public final class_3913 properties = new class_3913() {
		@Override
		public int method_17390(int index) {
			return index == 0 ? status : phase;
		}

		@Override
		public void method_17391(int index, int value) {
			if (index == 0) {
				status = value;
			} else {
				phase = value;
			}
		}

		@Override
		public int method_17389() {
			return 2;
		}
	};

	public CrafterEntity(class_2338 pos, class_2680 state) {
		super(DrasaFen.CRAFTER_BE, pos, state);
	}

	/**
	 * Bumping the nonce makes any in-flight callback fail its request == nonce check, so a late
	 * answer neither sets phase nor consumes ingredients.
	 */
	public void cancel() {
		nonce++;
		status = 0;
	}

	public void combine(class_3222 player) {
		combine(player, 1);
	}

	/**
	 * batch is the number of outputs requested; it is clamped to 1..2 later and ignored when the
	 * result is newWorld.
	 */
	public void combine(class_3222 player, int batch) {
		// Returns silently with no world, on the client, while already working, when the output
		// slot is occupied, or when either ingredient is missing.
		if (field_11863 == null || field_11863.field_9236
				|| status == 1 || !items.get(2).method_7960()
				|| items.get(0).method_7960() || items.get(1).method_7960()) {
			return;
		}
		// Copies are kept so the completion callback can compare them against the live slots
		// before anything is consumed.
		class_1799 first = items.get(0).method_7972();
		class_1799 second = items.get(1).method_7972();
		// The first slot is checked before the second, so only one container is named in the
		// message.
		class_1799 filled = hasStoredItems(first) ? first
				: hasStoredItems(second) ? second : class_1799.field_8037;
		if (!filled.method_7960()) {
			fail(player, "Empty " + filled.method_7964().getString()
					+ " before combining; it still has items inside.");
			return;
		}
		status = 1;
		phase = 0;
		error = "";
		method_5431();
		// Each request captures its own nonce value; a later cancel, load or combine makes it
		// stale.
		long request = ++nonce;
		// The player is kept by UUID and looked up again on completion; if they have left, current
		// is null and fail only records the error.
		UUID who = player.method_5667();
		MinecraftServer server = player.method_37908().method_8503();
		GameServices.get(server)
				.combine(Stacks.ingredient(first), Stacks.ingredient(second),
						step -> server.execute(() -> {
							if (request == nonce && !method_11015()) {
								phase = step;
							}
						}))
				.whenComplete((result, failure) -> server.execute(() -> {
					// Drops the answer if it was superseded, if this entity was removed, or if
					// another entity now sits at its position.
					if (request != nonce || method_11015() || field_11863 == null
							|| field_11863.method_8321(
									field_11867) != this) {
						return;
					}
					class_3222 current = server.method_3760()
							.method_14602(who);
					if (failure != null) {
						DrasaFen.LOGGER
								.warn("Discovery could not be completed", failure);
						fail(current, friendly(failure));
						return;
					}
					// Nothing is consumed unless both ingredients still equal the copies taken at
					// the start and the output slot is still empty.
					if (!class_1799.method_7973(first, items.get(0))
							|| !class_1799.method_7973(second, items.get(1))
							|| !items.get(2).method_7960()) {
						fail(current,
								"The ingredients changed. Nothing was consumed.");
						return;
					}
					class_1799 output = Stacks.create(result.discovery());
					// Example: batch 2, 5 of the first ingredient, 1 of the second, output max 64
					// gives min(2, min(64, min(5, 1))) = 1, so each ingredient loses 1. A newWorld
					// result always yields 1.
					int count = result.newWorld() ? 1
							: Math.min(
									Math.clamp(batch, 1, 2),
									Math.min(output.method_7914(),
											Math.min(first.method_7947(),
													second.method_7947())));
					output.method_7939(count);
					items.get(0).method_7934(count);
					items.get(1).method_7934(count);
					items.set(2, output);
					status = 2;
					method_5431();
					if (current != null) {
						ResearchState.get(server).discovered(current,
								result.discovery(), result.newWorld());
					}
					// The sound played differs depending on whether the result is newWorld.
					field_11863.method_8396(null, field_11867,
							result.newWorld()
									? class_3417.field_15195
									: class_3417.field_26980,
							class_3419.field_15245, 0.6F, 1.2F);
					// cache is logged as true when the result was not newWorld.
					DrasaFen.LOGGER.info(
							"Discovery {} {} cache={} time={}ms",
							result.discovery().id(),
							result.discovery().name(),
							!result.newWorld(), result.millis());
				}));
	}

	/**
	 * True when the stack carries a non-empty field_49622 contents list or a non-empty field_49650
	 * component; either one blocks combining.
	 */
	private static boolean hasStoredItems(class_1799 stack) {
		class_9288 contents = stack
				.method_57824(class_9334.field_49622);
		if (contents != null
				&& contents.method_59714().iterator().hasNext()) {
			return true;
		}
		class_9276 bundle = stack.method_57824(class_9334.field_49650);
		return bundle != null && !bundle.method_57429();
	}

	/**
	 * Walks to the innermost cause so that wrapping from the asynchronous chain does not hide the
	 * type. The messages can say the ingredients were kept because every failure path returns
	 * before any slot is changed.
	 */
	private String friendly(Throwable failure) {
		Throwable cause = failure;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		if (cause instanceof AISetup.RequiredException) {
			return cause.getMessage() + " Ingredients kept.";
		}
		if (cause instanceof ConnectException
				|| cause instanceof ClosedChannelException) {
			return "Could not reach the AI provider. Check your internet connection "
					+ "and try again. Ingredients kept.";
		}
		if (cause instanceof HttpTimeoutException
				|| cause instanceof TimeoutException) {
			return "The model took too long. Ingredients kept; try again.";
		}
		return "Could not finish the discovery. Ingredients kept; try again.";
	}

	/**
	 * player may be null; status and error are still set and saved.
	 */
	private void fail(class_3222 player, String reason) {
		status = 3;
		error = reason;
		method_5431();
		if (player != null) {
			NativeApi.message(player, class_2561.method_43470(reason), false);
		}
	}

	/**
	 * Only items, status and error are written; phase and nonce live in memory only.
	 */
	@Override
	protected void method_11007(class_2487 tag,
			class_7225.class_7874 registries) {
		super.method_11007(tag, registries);
		class_1262.method_5426(tag, items, registries);
		tag.method_10569("status", status);
		tag.method_10582("error", error);
	}

	@Override
	protected void method_11014(class_2487 tag,
			class_7225.class_7874 registries) {
		super.method_11014(tag, registries);
		// Clears first so that slots missing from the tag end up empty instead of keeping old
		// stacks.
		items.clear();
		class_1262.method_5429(tag, items, registries);
		status = Compat.getInt(tag, "status", 0);
		error = Compat.getString(tag, "error", "");
		// No request survives a reload, so a saved working status becomes a failure with an
		// explanatory error.
		if (status == 1) {
			status = 3;
			error = "Discovery interrupted when the world closed. Ingredients kept; try again.";
		}
		// Invalidates any callback from a request started before the load.
		nonce++;
	}

	@Override
	public int method_5439() {
		return 3;
	}

	@Override
	public boolean method_5442() {
		return items.stream().allMatch(class_1799::method_7960);
	}

	@Override
	public class_1799 method_5438(int slot) {
		return items.get(slot);
	}

	@Override
	public class_1799 method_5434(int slot, int count) {
		// While working, the ingredient slots give nothing; output slot 2 can still be taken.
		if (status == 1 && slot < 2) {
			return class_1799.field_8037;
		}
		class_1799 stack = class_1262.method_5430(items, slot, count);
		// Marks a change only when something was actually removed.
		if (!stack.method_7960()) {
			method_5431();
		}
		return stack;
	}

	@Override
	public class_1799 method_5441(int slot) {
		if (status == 1 && slot < 2) {
			return class_1799.field_8037;
		}
		class_1799 stack = class_1262.method_5428(items, slot);
		method_5431();
		return stack;
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		// Writes to slots 0 and 1 are ignored while working.
		if (status == 1 && slot < 2) {
			return;
		}
		items.set(slot, stack);
		method_5431();
	}

	@Override
	public boolean method_5437(int slot, class_1799 stack) {
		// Only the ingredient slots accept insertion here, and never while working; output slot 2
		// never accepts.
		return slot < 2 && status != 1;
	}

	@Override
	public boolean method_5443(class_1657 player) {
		return class_1263.method_49105(this, player);
	}

	@Override
	public void method_5448() {
		// Clearing is skipped entirely while working, output slot included.
		if (status != 1) {
			items.clear();
			method_5431();
		}
	}

	@Override
	public class_2561 method_5476() {
		// The display name depends on whether the block state is DrasaFen.ASTRAL_CRAFTER.
		return method_11010().method_27852(DrasaFen.ASTRAL_CRAFTER)
				? class_2561.method_43471(
						"block.drasafen.astral_crafter")
				: class_2561.method_43471("block.drasafen.crafter");
	}

	@Override
	public class_1703 createMenu(int id, class_1661 inventory,
			class_1657 player) {
		// Passes properties so that status and phase reach the menu.
		return new CrafterMenu(id, inventory, this, properties);
	}
}

/*
 * Resolves material traits for a position, first from the discovery on the DiscoveryBlock.Data the
 * world returns there, and otherwise from the block postMine is currently finishing on this
 * thread. Harvest, mining-progress and sound answers all come from the reference block state those
 * traits name.
 */
package dev.drasafen.game;

import dev.drasafen.core.BlockTraits;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2498;
import net.minecraft.class_2680;

/** Reads material physics from discoveries and forwards authored behavior to a vanilla proxy. */
public final class BlockPhysics {
	private record Broken(class_1922 world, class_2338 pos, BlockTraits traits) {}

	private static final ThreadLocal<Broken> MINED = new ThreadLocal<>();

	public static BlockTraits at(class_1922 world, class_2338 pos) {
		if (world.method_8321(pos) instanceof DiscoveryBlock.Data data && data.discovery != null) {
			return data.discovery.blockTraits();
		}
		// Lets lookups inside postMine's action still find the traits after the data is gone. The
		// world must be the same instance and the position must be equal.
		Broken old = MINED.get();
		return old != null && old.world == world && old.pos.equals(pos) ? old.traits : null;
	}

	public static class_2680 reference(BlockTraits traits) {
		return BlockTraits.reference(traits.miningBlock());
	}

	public static boolean canHarvest(BlockTraits traits, class_1799 stack) {
		return traits == null || !traits.requiresTool() || stack.method_7951(reference(traits));
	}

	public static float delta(BlockTraits traits, class_1657 player) {
		if (traits.hardness() == 0f) {
			return 1f;
		}
		// A harvestable tool divides by 30, otherwise by 100. For example, a value of 1 with
		// hardness 3 gives 1/3/30, about 0.011.
		return (player.method_7351(reference(traits)) / traits.hardness()
				/ (canHarvest(traits, player.method_6047()) ? 30 : 100));
	}

	public static class_2498 sounds(BlockTraits traits, class_2680 fallback) {
		return traits == null
				? fallback.method_26231()
				: BlockTraits.reference(traits.soundBlock()).method_26231();
	}

	public static void postMine(class_1922 world, class_2338 pos, BlockTraits traits, Runnable action) {
		Broken previous = MINED.get();
		MINED.set(new Broken(world, pos.method_10062(), traits));
		try {
			action.run();
		} finally {
			// Restores the outer record, so nested postMine calls unwind correctly.
			if (previous == null) {
				MINED.remove();
			} else {
				MINED.set(previous);
			}
		}
	}

	private BlockPhysics() {}
}

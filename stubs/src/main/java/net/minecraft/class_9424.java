// Stand-in for Minecraft's tool component (class_9424): not the real game class; mining rules, default speed and
// damage per block.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public record class_9424(List<class_9425> comp_2499, float comp_2500, int comp_2501) {
	/** A rule for the blocks of a tag: a speed and whether they drop. */
	public record class_9425(class_6862<class_2248> comp_2502, Optional<Float> comp_2503, Optional<Boolean> comp_2504) {
		/** Blocks of the tag never drop. */
		public static class_9425 method_58427(class_6862<class_2248> blocks) {
			return new class_9425(blocks, Optional.empty(), Optional.of(false));
		}

		/** Blocks of the tag mine at speed and drop. */
		public static class_9425 method_58428(class_6862<class_2248> blocks, float speed) {
			return new class_9425(blocks, Optional.of(speed), Optional.of(true));
		}
	}
}

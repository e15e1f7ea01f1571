// Stand-in for Minecraft's abstract block (class_4970): not the real game class. The base of blocks (class_2248):
// it keeps the block's settings; class_2251 are those settings and class_4971 is the base of block states.
package net.minecraft;

import java.util.function.ToIntFunction;

public abstract class class_4970 {
	protected final class_2251 settings;

	protected class_4970(class_2251 settings) {
		this.settings = settings;
	}

	protected class_4970() {
		this(new class_2251());
	}

	public class_2251 settings() {
		return settings;
	}

	/** A block's settings: hardness, blast resistance, light level, opacity and
	 * whether it drops anything. */
	public static class class_2251 {
		private float hardness;
		private float resistance;
		private ToIntFunction<class_2680> luminance = state -> 0;
		private boolean opaque = true;
		private boolean dropsNothing;

		/** Settings copied from a block's. */
		public static class_2251 method_9630(class_4970 block) {
			class_2251 from = block.settings, copy = new class_2251();
			copy.hardness = from.hardness;
			copy.resistance = from.resistance;
			copy.luminance = from.luminance;
			copy.opaque = from.opaque;
			copy.dropsNothing = from.dropsNothing;
			return copy;
		}

		/** Empty settings. */
		public static class_2251 method_9637() {
			return new class_2251();
		}

		public class_2251 method_9632(float strength) {
			hardness = strength;
			resistance = strength;
			return this;
		}

		public class_2251 method_9629(float hardness, float resistance) {
			this.hardness = hardness;
			// A negative resistance is kept as given here; the game's settings raise it to 0.
			this.resistance = resistance;
			return this;
		}

		public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
			this.luminance = luminance;
			return this;
		}

		public class_2251 method_22488() {
			opaque = false;
			return this;
		}

		public class_2251 method_9624() {
			dropsNothing = true;
			return this;
		}

		public boolean dropsNothing() {
			return dropsNothing;
		}

		public float hardness() {
			return hardness;
		}

		public float resistance() {
			return resistance;
		}

		public int luminance(class_2680 state) {
			return luminance.applyAsInt(state);
		}

		public boolean opaque() {
			return opaque;
		}
	}

	/** The base of block states. */
	public abstract static class class_4971 {
	}
}

// Stand-in for Minecraft's food component (class_4174): not the real game class; what eating the item gives.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public record class_4174(int comp_2491, float comp_2492, boolean comp_2493, float comp_2494,
		Optional<class_1799> comp_2794, List<Effect> comp_2495) {
	/** An effect given with some probability. */
	public record Effect(class_1293 effect, float probability) {
	}

	/** Builds a food component. */
	public static class class_4175 {
		private final List<Effect> effects = new ArrayList<>();
		private int nutrition;
		private float saturationModifier;
		private boolean alwaysEdible;
		private float seconds = 1.6f;

		public class_4175 method_19238(int nutrition) {
			this.nutrition = nutrition;
			return this;
		}

		public class_4175 method_19237(float saturationModifier) {
			this.saturationModifier = saturationModifier;
			return this;
		}

		public class_4175 method_19239(class_1293 effect, float probability) {
			effects.add(new Effect(effect, probability));
			return this;
		}

		public class_4174 method_19242() {
			// Saturation here is nutrition times the modifier, so 4 and 0.3 give 1.2; the game's
			// builder also doubles it, giving 2.4.
			return new class_4174(nutrition, nutrition * saturationModifier, alwaysEdible, seconds, Optional.empty(),
					List.copyOf(effects));
		}
	}
}

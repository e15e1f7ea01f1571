// Stand-in for Minecraft's loot context parameter set (class_8567): not the real game class; the world, the values
// given by parameter, and the luck of a loot roll. class_8568 builds it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_8567 {
	private final class_3218 world;
	private final Map<Object, Object> values;
	private final float luck;
	private final Object type;

	class_8567(class_3218 world, Map<Object, Object> values, float luck, Object type) {
		this.world = world;
		this.values = Map.copyOf(values);
		this.luck = luck;
		this.type = type;
	}

	public class_3218 method_51863() {
		return world;
	}

	/** The value given for the parameter, or null. */
	public Object get(Object parameter) {
		return values.get(parameter);
	}

	public float method_51866() {
		return luck;
	}

	public Object type() {
		return type;
	}

	/** Collects the parameters of a loot roll. */
	public static class class_8568 {
		private final class_3218 world;
		private final Map<Object, Object> values = new HashMap<>();
		private float luck;

		public class_8568(class_3218 world) {
			this.world = world;
		}

		public class_8568 method_51874(Object parameter, Object value) {
			values.put(parameter, value);
			return this;
		}

		/** As method_51874, skipped for a null value. */
		public class_8568 method_51877(Object parameter, Object value) {
			if (value != null) values.put(parameter, value);
			return this;
		}

		public class_8568 method_51871(float luck) {
			this.luck = luck;
			return this;
		}

		/** The value given for the parameter, or null. */
		public Object method_51876(Object parameter) {
			return values.get(parameter);
		}

		public class_8567 method_51875(Object type) {
			// Builds without checking the parameters against the type, unlike the game, which
			// throws when a required parameter is missing or when a parameter the type does not
			// allow is given.
			return new class_8567(world, values, luck, type);
		}
	}
}

// Stand-in for Minecraft's default attribute container (class_5132): not the real game class; base values by
// attribute. class_5133 builds it.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
	private final Map<class_6880<class_1320>, Double> values;

	public class_5132(Map<class_6880<class_1320>, Double> values) {
		this.values = Map.copyOf(values);
	}

	/** The attribute's base value; an attribute the entity type lacks is an error. */
	public double method_26864(class_6880<class_1320> attribute) {
		Double value = values.get(attribute);
		if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
		return value;
	}

	public Map<class_6880<class_1320>, Double> values() {
		return values;
	}

	/** Builds a container. */
	public static class class_5133 {
		private final Map<class_6880<class_1320>, Double> values = new LinkedHashMap<>();

		public class_5133 method_26868(class_6880<class_1320> attribute, double value) {
			values.put(attribute, value);
			return this;
		}

		public class_5132 method_26866() {
			return new class_5132(values);
		}
	}
}

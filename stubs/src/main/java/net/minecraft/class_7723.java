// Stand-in for Minecraft's dimension options holder (class_7723): not the real game class; chunk generators by
// dimension id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public record class_7723(Map<class_2960, Object> dimensions) {
	/** A copy whose overworld uses the generator. */
	public class_7723 method_45522(class_5455 registries, Object generator) {
		Map<class_2960, Object> copy = new LinkedHashMap<>(dimensions);
		copy.put(class_2960.method_60655("minecraft", "overworld"), generator);
		return new class_7723(copy);
	}
}

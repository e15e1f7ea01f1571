// Stand-in for Minecraft's persistent state manager (class_26): not the real game class. Keeps each named state of
// a world for the server's life (this host saves nothing to disk).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_26 {
	private final Map<String, class_18> states = new HashMap<>();

	/** The state with that name, made by the type's constructor the first time. */
	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_17924(class_18.class_8645<T> type, String name) {
		return (T) states.computeIfAbsent(name, k -> type.comp_1963().get());
	}
}

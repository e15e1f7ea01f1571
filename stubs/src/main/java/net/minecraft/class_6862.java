// Stand-in for Minecraft's tag key (class_6862): not the real game class. This host has no tag files: a tag holds
// the values added to it.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
	private static final Map<class_6862<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

	public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
		return new class_6862<>(registry, id);
	}

	/** Adds a value to this tag. */
	public void add(T value) {
		// Kept in one static map, never removed; Minecraft binds tag members from loaded data.
		MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()).add(value);
	}

	/** Whether the value is in this tag. */
	public boolean method_40226(Object value) {
		return MEMBERS.getOrDefault(this, Set.of()).contains(value);
	}
}

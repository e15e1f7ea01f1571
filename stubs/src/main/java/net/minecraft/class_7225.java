// Stand-in for Minecraft's registry wrapper (class_7225): not the real game interface. A read view of one registry;
// class_7874 finds the view of each registry.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225<T> {
	/** The entry with that key. */
	class_6880<T> method_46747(class_5321<? extends T> key);

	/** Finds registries by key. */
	interface class_7874 {
		<T> class_7225<T> method_46762(class_5321<? extends class_2378<? extends T>> key);

		/** The ops, aware of these registries. */
		default <V> DynamicOps<V> method_57093(DynamicOps<V> ops) {
			// Gives the ops back unchanged, as class_6903 does here; Minecraft wraps them with
			// these registries.
			return class_6903.method_46632(ops, this);
		}
	}
}

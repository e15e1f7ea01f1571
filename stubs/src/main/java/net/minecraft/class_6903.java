// Stand-in for Minecraft's registry ops (class_6903): not the real game class. Here registry-aware encoding is
// plain encoding: the ops are handed back unchanged.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903 {
	private class_6903() {
	}

	public static <T> DynamicOps<T> method_46632(DynamicOps<T> ops, class_7225.class_7874 registries) {
		return ops;
	}
}

// Stand-in for Minecraft's item enchantments component (class_9304): not the real game class; levels by enchantment.
package net.minecraft;

import java.util.Map;

public record class_9304(Map<Object, Integer> levels) {
	public static final class_9304 field_49385 = new class_9304(Map.of());
}

// Stand-in for Minecraft's entity dimensions (class_4048): not the real game class; width and height.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186) {
	/** Dimensions that scale with the entity. */
	public static class_4048 method_18384(float width, float height) {
		return new class_4048(width, height);
	}
}

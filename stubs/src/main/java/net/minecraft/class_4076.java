// Stand-in for Minecraft's chunk section position (class_4076): not the real game class; block to section coordinate.
package net.minecraft;

public final class class_4076 {
	private class_4076() {
	}

	/** The 16-block section holding the coordinate. */
	public static int method_18675(int coordinate) {
		return coordinate >> 4;
	}
}

// Stand-in for Minecraft's feature flags (class_7701): not the real game class; the one feature set named.
package net.minecraft;

public final class class_7701 {
	public static final class_7701 field_40182 = new class_7701();

	private class_7701() {
	}
}

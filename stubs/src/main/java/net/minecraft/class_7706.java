// Stand-in for Minecraft's item group keys (class_7706): not the real game class; the creative tab keys named.
package net.minecraft;

public final class class_7706 {
	/**
	 * The path is the field's own name here, not the tab name Minecraft uses.
	 */
	public static final class_5321<class_1761> field_40197 = class_5321.method_29179(class_7924.field_44688,
			class_2960.method_60655("minecraft", "field_40197"));

	private class_7706() {
	}
}

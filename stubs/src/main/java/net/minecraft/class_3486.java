// Stand-in for Minecraft's fluid tags (class_3486): not the real game class; the tag keys used.
package net.minecraft;

public final class class_3486 {
	/**
	 * The tag id is the field name, unlike Minecraft's.
	 */
	public static final class_6862<Object> field_15517 = class_6862.method_40092(
			class_5321.method_29180(class_2960.method_60655("minecraft", "fluid")), class_2960.method_60655("minecraft", "field_15517"));

	private class_3486() {
	}
}

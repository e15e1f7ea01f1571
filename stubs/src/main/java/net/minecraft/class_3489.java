// Stand-in for Minecraft's item tags (class_3489): not the real game class; the tag keys used.
package net.minecraft;

public final class class_3489 {
	/**
	 * The tag id is the field name, unlike Minecraft's.
	 */
	public static final class_6862<class_1792> field_42611 = class_6862.method_40092(class_7924.field_41197,
			class_2960.method_60655("minecraft", "field_42611"));

	private class_3489() {
	}
}

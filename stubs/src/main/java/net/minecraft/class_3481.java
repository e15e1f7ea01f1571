// Stand-in for Minecraft's block tags (class_3481): not the real game class; the tag keys used.
package net.minecraft;

public final class class_3481 {
	public static final class_6862<class_2248> field_33713 = class_6862.method_40092(class_7924.field_41254, id("field_33713"));
	public static final class_6862<class_2248> field_33715 = class_6862.method_40092(class_7924.field_41254, id("field_33715"));
	public static final class_6862<class_2248> field_49927 = class_6862.method_40092(class_7924.field_41254, id("field_49927"));

	private class_3481() {
	}

	private static class_2960 id(String name) {
		// Tag ids here are the field names, not Minecraft's tag names.
		return class_2960.method_60655("minecraft", name);
	}
}

// Stand-in for Minecraft's entity attribute constants (class_5134): not the real game class. Each attribute is
// registered under an id made from its field name, with default 0 (entity types give their own base values).
package net.minecraft;

public final class class_5134 {
	public static final class_6880<class_1320> field_23716 = attribute("field_23716");
	public static final class_6880<class_1320> field_23717 = attribute("field_23717");
	public static final class_6880<class_1320> field_23718 = attribute("field_23718");
	public static final class_6880<class_1320> field_23719 = attribute("field_23719");
	public static final class_6880<class_1320> field_23721 = attribute("field_23721");
	public static final class_6880<class_1320> field_23722 = attribute("field_23722");
	public static final class_6880<class_1320> field_23723 = attribute("field_23723");
	public static final class_6880<class_1320> field_23724 = attribute("field_23724");
	public static final class_6880<class_1320> field_23725 = attribute("field_23725");
	public static final class_6880<class_1320> field_23728 = attribute("field_23728");
	public static final class_6880<class_1320> field_47760 = attribute("field_47760");
	public static final class_6880<class_1320> field_47761 = attribute("field_47761");
	public static final class_6880<class_1320> field_49078 = attribute("field_49078");

	private class_5134() {
	}

	private static class_6880<class_1320> attribute(String name) {
		class_2960 id = class_2960.method_60655("minecraft", name);
		// The game's attributes each have their own default and a clamped range, not a shared 0.
		class_1320 attribute = class_2378.method_10230(class_7923.field_41190, id, new class_1320(name, 0.0));
		return new class_6880.class_6883<>(class_5321.method_29179(class_7924.field_41251, id), attribute);
	}
}

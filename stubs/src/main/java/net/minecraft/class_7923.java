// Stand-in for Minecraft's static registries (class_7923): not the real game class. Each is an empty registry that
// the mods and stand-in constants fill.
package net.minecraft;

public final class class_7923 {
	/**
	 * Nothing in this class freezes these registries; Minecraft freezes its static registries once
	 * bootstrap ends.
	 */
	public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, class_2960.method_60655("minecraft", "air"));
	public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254, class_2960.method_60655("minecraft", "air"));
	public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266);
	public static final class_2378<class_3414> field_41172 = new class_2378<>(class_7924.field_41225);
	public static final class_2378<class_1291> field_41174 = new class_2378<>(class_7924.field_41208);
	public static final class_2378<Object> field_41180 = new class_2378<>(class_7924.field_41210);
	public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(class_7924.field_41255);
	public static final class_2378<class_3917<?>> field_41187 = new class_2378<>(class_7924.field_41207);
	public static final class_2378<class_1761> field_44687 = new class_2378<>(class_7924.field_44688);
	public static final class_2378<class_9331<?>> field_49658 = new class_2378<>(class_7924.field_49659);
	public static final class_2378<class_1320> field_41190 = new class_2378<>(class_7924.field_41251);

	private class_7923() {
	}
}

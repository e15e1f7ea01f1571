// Stand-in for Minecraft's sound event constants (class_3417): not the real game class. Each constant is a sound
// registered under an id made from its field name (this host plays no sound).
package net.minecraft;

public final class class_3417 {
	public static final class_3414 field_14627 = sound("field_14627");
	public static final class_3414 field_14674 = sound("field_14674");
	public static final class_3414 field_14702 = sound("field_14702");
	public static final class_3414 field_14703 = sound("field_14703");
	public static final class_3414 field_14709 = sound("field_14709");
	public static final class_3414 field_14713 = sound("field_14713");
	public static final class_3414 field_14879 = sound("field_14879");
	public static final class_3414 field_14962 = sound("field_14962");
	public static final class_3414 field_15195 = sound("field_15195");
	public static final class_3414 field_26980 = sound("field_26980");
	public static final class_3414 field_43154 = sound("field_43154");
	public static final class_6880<class_3414> field_14564 = class_6880.method_40223(sound("field_14564"));
	public static final class_6880<class_3414> field_14624 = class_6880.method_40223(sound("field_14624"));
	public static final class_6880<class_3414> field_14725 = class_6880.method_40223(sound("field_14725"));
	public static final class_6880<class_3414> field_17266 = class_6880.method_40223(sound("field_17266"));

	private class_3417() {
	}

	private static class_3414 sound(String name) {
		// Ids here are the field names, not the sound names Minecraft registers.
		class_2960 id = class_2960.method_60655("minecraft", name);
		return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
	}
}

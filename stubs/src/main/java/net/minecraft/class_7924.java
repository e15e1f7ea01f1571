// Stand-in for Minecraft's registry keys (class_7924): not the real game class; the keys of the registries used.
package net.minecraft;

public final class class_7924 {
	public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");
	public static final class_5321<class_2378<Object>> field_41236 = key("worldgen/biome");
	public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type");
	public static final class_5321<class_2378<class_52>> field_50079 = key("loot_table");
	public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
	public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
	public static final class_5321<class_2378<class_3414>> field_41225 = key("sound_event");
	public static final class_5321<class_2378<class_1291>> field_41208 = key("mob_effect");
	public static final class_5321<class_2378<Object>> field_41210 = key("particle_type");
	public static final class_5321<class_2378<class_2591<?>>> field_41255 = key("block_entity_type");
	public static final class_5321<class_2378<class_3917<?>>> field_41207 = key("menu");
	public static final class_5321<class_2378<class_1761>> field_44688 = key("creative_mode_tab");
	public static final class_5321<class_2378<class_9331<?>>> field_49659 = key("data_component_type");
	public static final class_5321<class_2378<class_1320>> field_41251 = key("attribute");

	private class_7924() {
	}

	private static <T> class_5321<class_2378<T>> key(String path) {
		return class_5321.method_29180(class_2960.method_60655("minecraft", path));
	}
}

// Stand-in for Minecraft's data component types (class_9334): not the real game class. The component keys used,
// registered in class_7923.field_49658; those with a codec are saved with the stack (custom data, damage, sizes and
// the glint flag), the others live only in memory.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9334 {
	/**
	 * Accepts any number and truncates fractions (2.7 parses as 2), where the game's damage, max
	 * damage and max stack size codecs reject values out of range (stack size must be 1 to 99).
	 */
	private static final Codec<Integer> INT = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
			return DataResult.success(ops.createNumeric(value));
		}

		@Override
		public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
			return ops.getNumberValue(input).map(Number::intValue);
		}
	};
	private static final Codec<Boolean> BOOL = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
			return DataResult.success(ops.createBoolean(value));
		}

		@Override
		public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
			return ops.getBooleanValue(input);
		}
	};
	private static final Codec<class_9279> CUSTOM_DATA = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9279 value) {
			return DataResult.success(convert(class_2509.field_11560, ops, value.method_57461()));
		}

		@Override
		public <T> DataResult<class_9279> parse(DynamicOps<T> ops, T input) {
			return convert(ops, class_2509.field_11560, input) instanceof class_2487 nbt
					? DataResult.success(class_9279.method_57456(nbt)) : DataResult.error(() -> "Not a compound: " + input);
		}
	};

	/**
	 * In the game, container, custom name, lore, enchantments, attribute modifiers, bundle
	 * contents, food and tool all have codecs and are saved; here they have none.
	 */
	public static final class_9331<class_9288> field_49622 = register("container", null);
	public static final class_9331<class_9279> field_49628 = register("custom_data", CUSTOM_DATA);
	public static final class_9331<Integer> field_49629 = register("damage", INT);
	public static final class_9331<class_2561> field_49631 = register("custom_name", null);
	public static final class_9331<class_9290> field_49632 = register("lore", null);
	public static final class_9331<class_9304> field_49633 = register("enchantments", null);
	public static final class_9331<class_9285> field_49636 = register("attribute_modifiers", null);
	public static final class_9331<Boolean> field_49641 = register("enchantment_glint_override", BOOL);
	public static final class_9331<class_9276> field_49650 = register("bundle_contents", null);
	public static final class_9331<Integer> field_50071 = register("max_stack_size", INT);
	public static final class_9331<Integer> field_50072 = register("max_damage", INT);
	public static final class_9331<class_4174> field_50075 = register("food", null);
	public static final class_9331<class_9424> field_50077 = register("tool", null);

	private class_9334() {
	}

	private static <T> class_9331<T> register(String name, Codec<T> codec) {
		return class_2378.method_10230(class_7923.field_49658, class_2960.method_60655("minecraft", name),
				new class_9331<>(name, codec));
	}

	/** Rewrites a value of one format in another: maps, lists, strings, booleans and numbers. */
	private static <S, T> T convert(DynamicOps<S> from, DynamicOps<T> to, S value) {
		DataResult<Map<String, S>> map = from.getMapValues(value);
		if (map.result().isPresent()) {
			Map<String, T> out = new LinkedHashMap<>();
			map.result().get().forEach((key, entry) -> out.put(key, convert(from, to, entry)));
			return to.createMap(out);
		}
		DataResult<java.util.stream.Stream<S>> list = from.getStream(value);
		if (list.result().isPresent()) return to.createList(list.result().get().map(entry -> convert(from, to, entry)));
		DataResult<String> string = from.getStringValue(value);
		if (string.result().isPresent()) return to.createString(string.result().get());
		DataResult<Number> number = from.getNumberValue(value);
		if (number.result().isPresent()) return to.createNumeric(number.result().get());
		DataResult<Boolean> bool = from.getBooleanValue(value);
		if (bool.result().isPresent()) return to.createBoolean(bool.result().get());
		return to.empty();
	}
}

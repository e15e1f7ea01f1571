// Stand-in for Minecraft's registry entry (class_6880): not the real game interface; holds a value, and for a
// registered one also its key.
package net.minecraft;

public interface class_6880<T> {
	T comp_349();

	/** Whether the value is in the tag. */
	default boolean method_40220(class_6862<T> tag) {
		// Direct entries answer by membership here; Minecraft's direct entries are in no tag.
		return tag.method_40226(comp_349());
	}

	/** An entry holding value directly, with no key. */
	static <T> class_6880<T> method_40223(T value) {
		return new class_6880<>() {
			@Override
			public T comp_349() {
				return value;
			}
		};
	}

	/** A registered entry: its key and value. */
	record class_6883<T>(class_5321<T> key, T comp_349) implements class_6880<T> {
	}
}

// Stand-in for Minecraft's fluid state (class_3610): not the real game class; a fluid by id and its blast
// resistance (the empty fluid for none).
package net.minecraft;

public record class_3610(class_2960 fluid, float resistance) {
	public static final class_3610 EMPTY = new class_3610(class_2960.method_60655("minecraft", "empty"), 0f);

	/** Whether the fluid is in the tag. */
	public boolean method_15767(class_6862<?> tag) {
		return tag.method_40226(fluid);
	}

	public boolean method_15769() {
		return this == EMPTY;
	}

	public float method_15760() {
		return resistance;
	}
}

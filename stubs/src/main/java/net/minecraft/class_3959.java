// Stand-in for Minecraft's raycast context (class_3959): not the real game class; the ray's ends, what it hits and
// who casts it.
package net.minecraft;

public record class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
	public class_243 method_17750() {
		return start;
	}

	public class_243 method_17747() {
		return end;
	}

	/** Which block shapes the ray tests. */
	public enum class_3960 {
		field_17558
	}

	/** Which fluids the ray tests. */
	public enum class_242 {
		field_1348
	}
}

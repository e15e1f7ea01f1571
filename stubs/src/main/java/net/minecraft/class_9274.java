// Stand-in for Minecraft's attribute modifier slot group (class_9274): not the real game class; the equipment slots
// a modifier applies in.
package net.minecraft;

import java.util.Set;

public record class_9274(Set<class_1304> slots) {
	/** The main hand. */
	public static final class_9274 field_49217 = new class_9274(Set.of(class_1304.field_6173));

	/** The group of one slot. */
	public static class_9274 method_59524(class_1304 slot) {
		return new class_9274(Set.of(slot));
	}

	public boolean method_57286(class_1304 slot) {
		return slots.contains(slot);
	}
}

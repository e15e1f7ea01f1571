// Stand-in for Minecraft's attribute modifiers component (class_9285): not the real game class; modifiers by
// attribute and slot group.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public record class_9285(List<Entry> comp_2393) {
	public static final class_9285 field_49326 = new class_9285(List.of());

	/** One modifier of one attribute for a slot group. */
	public record Entry(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {
	}

	public static class_9286 method_57480() {
		return new class_9286();
	}

	/** Hands each modifier that applies in slot to action. */
	public void method_57482(class_1304 slot, BiConsumer<class_6880<class_1320>, class_1322> action) {
		for (Entry entry : comp_2393)
			if (entry.slot().method_57286(slot)) action.accept(entry.attribute(), entry.modifier());
	}

	/** Builds the component. */
	public static class class_9286 {
		private final List<Entry> entries = new ArrayList<>();

		public class_9286 method_57487(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {
			entries.add(new Entry(attribute, modifier, slot));
			return this;
		}

		public class_9285 method_57486() {
			return new class_9285(List.copyOf(entries));
		}
	}
}

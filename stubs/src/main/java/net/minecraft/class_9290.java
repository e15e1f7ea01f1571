// Stand-in for Minecraft's lore component (class_9290): not the real game class; the tooltip lines.
package net.minecraft;

import java.util.List;
import java.util.function.Consumer;

public record class_9290(List<class_2561> comp_2400) {
	/** Hands each line to the tooltip. */
	public void method_57409(class_1792.class_9635 context, Consumer<class_2561> tooltip, class_1836 type) {
		// Lines are handed on unstyled, unlike the game's purple italic lore.
		comp_2400.forEach(tooltip);
	}
}

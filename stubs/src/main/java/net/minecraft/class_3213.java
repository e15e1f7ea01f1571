// Stand-in for Minecraft's server boss bar (class_3213): not the real game class; a boss bar and the players who
// see it. Nothing is drawn.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3213 extends class_1259 {
	private final Set<class_3222> players = new LinkedHashSet<>();

	public class_3213(class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
		super(name, color, style);
	}

	/**
	 * The player is only recorded here, while Minecraft also sends a visible bar.
	 */
	public void method_14088(class_3222 player) {
		players.add(player);
	}

	public void method_14089(class_3222 player) {
		players.remove(player);
	}

	public void method_14094() {
		players.clear();
	}
}

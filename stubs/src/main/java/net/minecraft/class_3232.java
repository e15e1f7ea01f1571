// Stand-in for Minecraft's flat generator config (class_3232): not the real game class; its layers and biome.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_3232 {
	private final List<class_3229> layers = new ArrayList<>();
	private final class_6880<?> biome;

	public class_3232(Optional<?> structures, class_6880<?> biome, List<?> features) {
		this.biome = biome;
	}

	public List<class_3229> method_14327() {
		return layers;
	}

	/** Called after the layers change; the states are derived on demand. */
	public void method_14330() {
	}

	/** The block state at each height, bottom first. */
	public List<class_2680> method_14312() {
		// States are rebuilt from the layers on every call; in Minecraft, method_14312 returns the
		// list that method_14330 fills.
		List<class_2680> states = new ArrayList<>();
		for (class_3229 layer : layers)
			for (int i = 0; i < layer.thickness(); i++) states.add(layer.block().method_9564());
		return states;
	}

	public class_6880<?> biome() {
		return biome;
	}
}

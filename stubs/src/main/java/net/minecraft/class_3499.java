// Stand-in for Minecraft's structure template (class_3499): not the real game class; block states by offset.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_3499 {
	public final Map<class_2338, class_2680> blocks = new LinkedHashMap<>();

	/** Places the blocks at pos (offsets unrotated). */
	public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 placement,
			class_5819 random, int flags) {
		// Rotation and pivot are ignored here, while Minecraft transforms each offset by them.
		for (var block : blocks.entrySet())
			world.method_8652(pos.method_10069(block.getKey().method_10263(), block.getKey().method_10264(),
					block.getKey().method_10260()), block.getValue(), flags);
		return !blocks.isEmpty();
	}
}

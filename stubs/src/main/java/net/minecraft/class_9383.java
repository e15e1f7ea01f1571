// Stand-in for Minecraft's reloadable registries (class_9383): not the real game class. This host ships no loot
// tables, so every table is an empty one unless registered.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_9383 {
	private final Map<class_5321<class_52>, class_52> lootTables = new HashMap<>();

	public void register(class_5321<class_52> key, class_52 table) {
		lootTables.put(key, table);
	}

	public class_52 method_58295(class_5321<class_52> key) {
		return lootTables.getOrDefault(key, new class_52());
	}
}

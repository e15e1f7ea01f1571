// Stand-in for Minecraft's structure template manager (class_3485): not the real game class. This host ships no
// structure files, so it holds only the templates registered with it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_3485 {
	private final Map<class_2960, class_3499> templates = new HashMap<>();

	public void register(class_2960 id, class_3499 template) {
		templates.put(id, template);
	}

	public Optional<class_3499> method_15094(class_2960 id) {
		// Unregistered ids give empty here; Minecraft also loads templates from resources.
		return Optional.ofNullable(templates.get(id));
	}
}

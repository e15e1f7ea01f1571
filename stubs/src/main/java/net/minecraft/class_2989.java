// Stand-in for Minecraft's server advancement loader (class_2989): not the real game class. Holds the advancements
// that the host read from the mods' data/<namespace>/advancement/*.json files.
package net.minecraft;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_2989 {
	private final Map<class_2960, class_8779> entries = new LinkedHashMap<>();
	private final class_163 tree = new class_163();

	/** Adds the advancement that json describes (its parent, display and criteria). */
	public void add(class_2960 id, JsonObject json) {
		Optional<class_2960> parent = json.has("parent") && !json.get("parent").isJsonNull()
				? Optional.of(class_2960.method_60654(json.get("parent").getAsString())) : Optional.empty();
		Optional<class_185> display = json.has("display") && json.get("display").isJsonObject()
				? Optional.of(new class_185(json.getAsJsonObject("display").has("hidden")
						&& json.getAsJsonObject("display").get("hidden").getAsBoolean()))
				: Optional.empty();
		var criteria = json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : java.util.Set.<String>of();
		entries.put(id, new class_8779(id, new class_161(parent, display, java.util.Set.copyOf(criteria))));
		tree.rebuild(entries.values());
	}

	/** The advancement with that id, or null. */
	public class_8779 method_12896(class_2960 id) {
		return entries.get(id);
	}

	public Collection<class_8779> method_12893() {
		return List.copyOf(entries.values());
	}

	public class_163 method_53646() {
		return tree;
	}
}

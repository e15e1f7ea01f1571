// Stand-in for Minecraft's advancement tree (class_163): not the real game class; the placed advancements by root.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_163 {
	private final Map<class_2960, class_8781> nodes = new LinkedHashMap<>();

	/** Rebuilds the tree from the entries. */
	void rebuild(Collection<class_8779> entries) {
		nodes.clear();
		for (class_8779 entry : entries) nodes.put(entry.comp_1919(), new class_8781(entry));
		for (class_8781 node : nodes.values()) {
			class_8781 parent = node.method_53647().comp_1912().map(nodes::get).orElse(null);
			if (parent != null) parent.children.add(node);
		}
	}

	/** The nodes without a parent. */
	public Collection<class_8781> method_715() {
		List<class_8781> roots = new ArrayList<>();
		for (class_8781 node : nodes.values())
			if (node.method_53647().comp_1912().map(nodes::get).isEmpty()) roots.add(node);
		return roots;
	}
}

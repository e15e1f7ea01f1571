// Stand-in for Minecraft's placed advancement (class_8781): not the real game class; a node of the advancement tree.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_8781 {
	private final class_8779 entry;
	final List<class_8781> children = new ArrayList<>();

	public class_8781(class_8779 entry) {
		this.entry = entry;
	}

	public class_161 method_53647() {
		return entry.comp_1920();
	}

	public Iterable<class_8781> method_53651() {
		return children;
	}
}

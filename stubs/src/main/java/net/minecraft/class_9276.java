// Stand-in for Minecraft's bundle contents component (class_9276): not the real game class; the stacks inside.
package net.minecraft;

import java.util.List;

public record class_9276(List<class_1799> stacks) {
	public boolean method_57429() {
		return stacks.isEmpty();
	}

	public Iterable<class_1799> method_57421() {
		return stacks;
	}
}

// Stand-in for Minecraft's container contents component (class_9288): not the real game class; the stacks inside.
package net.minecraft;

import java.util.List;

public record class_9288(List<class_1799> stacks) {
	/** The stacks that are not empty. */
	public Iterable<class_1799> method_59714() {
		return stacks.stream().filter(stack -> !stack.method_7960()).toList();
	}
}

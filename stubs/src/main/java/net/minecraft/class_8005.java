// Stand-in for Minecraft's advancement visibility evaluator (class_8005): not the real game class. Walks a tree and
// reports each node as visible when it or a descendant is done.
package net.minecraft;

import java.util.function.Predicate;

public final class class_8005 {
	private class_8005() {
	}

	/** Reports each node of root's tree; returns whether any node of it is done. */
	public static boolean method_48031(class_8781 root, Predicate<class_8781> done, class_8006 consumer) {
		// Unfinished nodes next to a done one stay hidden here; Minecraft shows those too unless
		// marked hidden.
		boolean any = done.test(root);
		for (class_8781 child : root.method_53651()) any |= method_48031(child, done, consumer);
		consumer.accept(root, any);
		return any;
	}

	@FunctionalInterface
	public interface class_8006 {
		void accept(class_8781 advancement, boolean visible);
	}
}

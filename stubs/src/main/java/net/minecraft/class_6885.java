// Stand-in for Minecraft's registry entry list (class_6885): not the real game interface; a list of entries.
package net.minecraft;

import java.util.List;

public interface class_6885<T> {
	List<class_6880<T>> entries();

	@SafeVarargs
	static <T> class_6885<T> method_40246(class_6880<T>... entries) {
		List<class_6880<T>> list = List.of(entries);
		return () -> list;
	}
}

// Stand-in for Minecraft's chunk ticket type (class_3230): not the real game class; a named ticket kind.
package net.minecraft;

import java.util.Comparator;

public record class_3230<T>(String name, Comparator<T> comparator, int expiry) {
	public static <T> class_3230<T> method_20628(String name, Comparator<T> comparator, int expiry) {
		return new class_3230<>(name, comparator, expiry);
	}
}

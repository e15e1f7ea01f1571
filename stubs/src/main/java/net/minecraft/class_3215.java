// Stand-in for Minecraft's server chunk manager (class_3215): not the real game class. There are no chunks to load:
// tickets are recorded, and the generator is whatever the world was given (none for the overworld).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3215 {
	public final List<Object> tickets = new ArrayList<>();
	private final Object generator;

	public class_3215(Object generator) {
		this.generator = generator;
	}

	public <T> void method_17297(class_3230<T> type, Object pos, int radius, T argument) {
		tickets.add(List.of(type, pos, radius, argument));
	}

	public Object method_12129() {
		return generator;
	}
}

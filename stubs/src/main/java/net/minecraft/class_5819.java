// Stand-in for Minecraft's random source (class_5819): not the real game interface; backed by java.util.Random.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
	Random random();

	/**
	 * No thread check here; Minecraft's seeded source throws when used from two threads.
	 */
	static class_5819 method_43049(long seed) {
		Random random = new Random(seed);
		return () -> random;
	}

	static class_5819 method_43047() {
		return method_43049(new Random().nextLong());
	}

	default int method_43048(int bound) {
		return random().nextInt(bound);
	}

	default long method_43055() {
		return random().nextLong();
	}

	default float method_43057() {
		return random().nextFloat();
	}

	default double method_43058() {
		return random().nextDouble();
	}
}

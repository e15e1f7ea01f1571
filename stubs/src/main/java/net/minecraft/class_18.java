// Stand-in for Minecraft's persistent world state (intermediary class_18); not the real game. Saved data with a dirty mark.
package net.minecraft;

import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() { dirty = true; }

    /** How a state is made new and read back. The reader is not generic, so a raw use still takes a typed method. */
    public record class_8645<T extends class_18>(Supplier<T> comp_1963, Reader comp_1964, Object comp_1965) {
        @FunctionalInterface
        public interface Reader { class_18 read(class_2487 nbt, class_7225.class_7874 registries); }
    }
}

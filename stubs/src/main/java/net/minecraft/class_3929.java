// Stand-in for Minecraft's handled-screen registry (not the real thing): it maps each screen
// handler type to the factory of its screen, which the host uses to show a handler the server opened.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3929 {
    private static final Map<class_3917<?>, Factory<?, ?>> FACTORIES = new HashMap<>();

    public static <H extends class_1703, S extends class_437> void method_17542(class_3917<? extends H> type,
                                                                               Factory<H, S> factory) {
        // A second factory for a type replaces the first here, while Minecraft throws
        // IllegalStateException on a duplicate registration.
        FACTORIES.put(type, factory);
    }

    /** Creates the registered screen for a handler and shows it; false when no factory is known. */
    @SuppressWarnings("unchecked")
    public static <H extends class_1703> boolean open(class_3917<?> type, H handler, class_1661 inventory,
                                                    class_2561 title) {
        Factory<H, ?> factory = (Factory<H, ?>) FACTORIES.get(type);
        if (factory == null) return false;
        class_310.method_1551().method_1507(factory.create(handler, inventory, title));
        return true;
    }

    public interface Factory<H extends class_1703, S extends class_437> {
        S create(H handler, class_1661 inventory, class_2561 title);
    }

    private class_3929() {
    }
}

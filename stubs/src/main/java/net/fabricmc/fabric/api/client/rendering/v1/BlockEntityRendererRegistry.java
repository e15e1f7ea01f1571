// Stand-in for Fabric API's BlockEntityRendererRegistry (not the real library): records the renderer factory of
// each block entity type for the client stand-in.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

public final class BlockEntityRendererRegistry {
    /** The registered factory of each block entity type. */
    public static final Map<class_2591<?>, class_5614<?>> FACTORIES = new ConcurrentHashMap<>();

    private BlockEntityRendererRegistry() {}

    public static <E extends class_2586> void register(class_2591<E> type, class_5614<? super E> factory) {
        FACTORIES.put(type, factory);
    }
}

// Stand-in for Fabric API's EntityRendererRegistry (not the real library): records the renderer factory of each
// entity type for the client stand-in.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

public final class EntityRendererRegistry {
    /** The registered factory of each entity type. */
    public static final Map<class_1299<?>, class_5617<?>> FACTORIES = new ConcurrentHashMap<>();

    private EntityRendererRegistry() {}

    public static <E extends class_1297> void register(class_1299<? extends E> type, class_5617<E> factory) {
        FACTORIES.put(type, factory);
    }
}

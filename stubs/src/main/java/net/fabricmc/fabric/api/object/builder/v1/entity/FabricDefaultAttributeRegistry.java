// Stand-in for Fabric API's FabricDefaultAttributeRegistry (not the real library): records the default attributes
// of a mod's living entity type, for the game stand-in to give each new entity of that type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

public final class FabricDefaultAttributeRegistry {
    /** The attributes registered for each entity type. */
    public static final Map<class_1299<?>, class_5132.class_5133> ATTRIBUTES = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {}

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        // Keeps the builder itself, where Fabric API stores what the builder builds.
        ATTRIBUTES.put(type, builder);
    }
}

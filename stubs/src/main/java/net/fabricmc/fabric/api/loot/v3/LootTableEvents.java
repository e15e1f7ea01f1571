// Stand-in for Fabric API's LootTableEvents (not the real library): fired once the loot tables are loaded.
package net.fabricmc.fabric.api.loot.v3;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2378;
import net.minecraft.class_52;

public final class LootTableEvents {
    private LootTableEvents() {}

    public static final Event<AllLoaded> ALL_LOADED = EventFactory.createArrayBacked(AllLoaded.class,
            listeners -> (resourceManager, registry) -> { for (AllLoaded l : listeners) l.onLootTablesLoaded(resourceManager, registry); });

    @FunctionalInterface
    public interface AllLoaded {
        /** The host has no resource manager to hand on: resourceManager is null there. */
        void onLootTablesLoaded(Object resourceManager, class_2378<class_52> registry);
    }
}

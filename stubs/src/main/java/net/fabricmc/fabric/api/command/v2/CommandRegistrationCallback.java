// Stand-in for Fabric API's CommandRegistrationCallback (not the real library): fired by the host once, with its
// command dispatcher, so mods add their commands.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess, environment);
            });

    /** The host models neither the registry access nor the environment: both are null there. */
    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}

// Stand-in for Fabric API's ServerMessageEvents (not the real library): asked by the host before a player's chat
// message is shown; a single false drops it.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

public final class ServerMessageEvents {
    private ServerMessageEvents() {}

    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
            listeners -> (message, sender, params) -> {
                for (AllowChatMessage l : listeners) if (!l.allowChatMessage(message, sender, params)) return false;
                return true;
            });

    @FunctionalInterface
    public interface AllowChatMessage {
        /** The message type's parameters are not modelled by the host: params is null there. */
        boolean allowChatMessage(class_7471 message, class_3222 sender, Object params);
    }
}

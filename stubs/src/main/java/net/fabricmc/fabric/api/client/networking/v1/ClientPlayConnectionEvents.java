// Stand-in for Fabric API's ClientPlayConnectionEvents (not the real library): DISCONNECT fires when the player
// the client plays as leaves the server (ServerPlayConnectionEvents.DISCONNECT).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, client) -> { for (Disconnect l : listeners) l.onPlayDisconnect(handler, client); });

    @FunctionalInterface
    public interface Disconnect {
        /** The host has no client network handler: handler is null there. */
        void onPlayDisconnect(Object handler, class_310 client);
    }
}

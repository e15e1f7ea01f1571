// Stand-in for Fabric API's ServerPlayConnectionEvents (not the real library): fired by the host when a player
// has joined and when it leaves. The player who joins is the one the in-process client plays as (see
// ServerPlayNetworking).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> (handler, sender, server) -> {
                // Fabric API's invoker only calls the listeners; this one first makes the player
                // the client's own, so payloads the listeners send reach the client.
                ServerPlayNetworking.connect(handler.field_14140);
                for (Join l : listeners) l.onPlayReady(handler, sender, server);
            });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, server) -> {
                for (Disconnect l : listeners) l.onPlayDisconnect(handler, server);
                ServerPlayNetworking.disconnect(handler.field_14140);
            });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}

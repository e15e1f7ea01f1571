// Stand-in for Fabric API's ServerPlayNetworking (not the real library). Client and integrated server share this
// process, so nothing is encoded: a payload sent to the player who joined (the client's own player) reaches the
// receiver that ClientPlayNetworking registered, and a payload the client sends reaches the receiver here with
// that player. Every payload sent to a player is also kept in the player's record of packets.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile class_3222 connected;

    private ServerPlayNetworking() {}

    /** False when a receiver for this type is already registered. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playC2S().require(id);
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        PayloadTypeRegistry.playS2C().require(payload.method_56479());
        player.packets.add(payload);
        // Only the joined player reaches a client here; a payload sent to any other player is just
        // added to its packets, where Fabric API sends it over that player's own connection.
        if (player == connected) ClientPlayNetworking.receive(payload);
    }

    static void connect(class_3222 player) { connected = player; }

    static void disconnect(class_3222 player) {
        if (player != connected) return;
        connected = null;
        ClientPlayNetworking.disconnected();
    }

    /** The player the client plays as, or null while none has joined. */
    public static class_3222 connectedPlayer() { return connected; }

    /** Whether the server has a receiver for this type. */
    public static boolean canReceive(class_8710.class_9154<?> id) { return RECEIVERS.containsKey(id); }

    /** Hands a payload from the client to its receiver, with the joined player; ignored when nothing receives it. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload) {
        class_3222 player = connected;
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        // The player check comes before the receiver check, so with no player joined even a
        // payload that nothing receives throws.
        if (player == null) throw new IllegalStateException("No player has joined, so the client cannot send");
        if (handler != null) handler.receive(payload, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {
        public MinecraftServer server() { return player.method_37908().method_8503(); }
    }
}

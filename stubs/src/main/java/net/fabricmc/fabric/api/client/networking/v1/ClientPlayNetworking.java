// Stand-in for Fabric API's ClientPlayNetworking (not the real library). Client and integrated server share this
// process: a payload sent here reaches the server's receiver with the player who joined, and a payload the server
// sends to that player reaches the receiver registered here, with the client of this process.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** False when a receiver for this type is already registered. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playS2C().require(id);
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void send(class_8710 payload) {
        PayloadTypeRegistry.playC2S().require(payload.method_56479());
        ServerPlayNetworking.receive(payload);
    }

    /** Whether a player is connected and the server receives this type. */
    public static boolean canSend(class_8710.class_9154<?> id) {
        return ServerPlayNetworking.connectedPlayer() != null && ServerPlayNetworking.canReceive(id);
    }

    /** Hands a payload from the server to its receiver; ignored while there is no client or no receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload) {
        class_310 client = class_310.method_1551();
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        // The handler runs at once on the calling thread, whereas Fabric API runs play payload
        // handlers on the client's main thread.
        if (client != null && handler != null) handler.receive(payload, new Context(client));
    }

    /** The joined player left: the client's connection ends with it. */
    public static void disconnected() {
        class_310 client = class_310.method_1551();
        if (client != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Carries only the client here, while Fabric API's context also gives the player and a
     * response sender.
     */
    public record Context(class_310 client) {}
}

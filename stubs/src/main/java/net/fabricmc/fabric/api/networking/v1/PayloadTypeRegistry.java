// Stand-in for Fabric API's PayloadTypeRegistry (not the real library): records which payload types may go to
// the server (playC2S) and to the client (playS2C), with their codecs. A receiver or a send for a type that is
// not registered in its direction fails, as a missing registration would in the game.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("client-to-server");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("server-to-client");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }
    public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        // Registering the same type a second time silently replaces its codec here, whereas Fabric
        // API throws IllegalArgumentException for a duplicate type.
        codecs.put(id, codec);
    }

    public void require(class_8710.class_9154<?> id) {
        if (!codecs.containsKey(id)) throw new IllegalArgumentException("Payload type " + id + " is not registered " + direction);
    }
}

/*
 * Keeps one State per MinecraftServer in a WeakHashMap. SERVER_STARTED creates it in load,
 * END_SERVER_TICK reads it in sync, and SERVER_STOPPED removes it. sync returns early until load
 * has stored a State, and load stores none when DreamCourse.WORLD is missing. Each tick compares a
 * Snapshot of the overworld border with the previous one and tracks each online player's last
 * world by UUID.
 */
package dev.drasafen.game;

import dev.drasafen.mixin.DreamBorderListenersAccessor;
import dev.drasafen.mixin.DreamBorderSyncAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2780;
import net.minecraft.class_2784;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5889;
import net.minecraft.server.MinecraftServer;

/** Detaches the dream world's border from the overworld's and resends each player the
 *  border of the world they are in whenever they change worlds, or whenever the
 *  overworld border changes while they are in the dream world. */
public final class DreamBorders {
    /**
     * SIZE is 60,000,000 minus 32, that is 59,999,968, and is given to the dream border through
     * method_11969.
     */
    private static final double SIZE = 60_000_000.0 - 32.0;
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private DreamBorders() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(DreamBorders::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(STATES::remove);
        ServerTickEvents.END_SERVER_TICK.register(DreamBorders::sync);
    }

    private static void load(MinecraftServer server) {
        class_3218 dream = server.method_3847(DreamCourse.WORLD);
        if (dream == null) return;
        class_2784 main = server.method_30002().method_8621();
        class_2784 border = dream.method_8621();
        // The listeners are copied first so method_35318 can remove entries during the loop. Only
        // listeners whose target is the dream border are removed.
        for (class_2780 listener : List.copyOf(((DreamBorderListenersAccessor) main).drasafen$listeners())) {
            if (listener instanceof DreamBorderSyncAccessor sync && sync.drasafen$target() == border) {
                main.method_35318(listener);
            }
        }
        // The dream border is then centred on 0, 0 and set to SIZE.
        border.method_11978(0.0, 0.0);
        border.method_11969(SIZE);
        STATES.put(server, new State(dream));
    }

    private static void sync(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) return;
        Snapshot next = Snapshot.of(server.method_30002().method_8621());
        // On the first tick main is null, so changed is true. Snapshot is a record, so equals
        // compares all six fields.
        boolean changed = !next.equals(state.main);
        state.main = next;

        HashSet<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            class_3218 current = player.method_51469();
            // put returns null for an unseen player, so a newly seen player always differs and is
            // sent a packet.
            class_3218 previous = state.dimensions.put(player.method_5667(), current);
            online.add(player.method_5667());
            // A packet goes out when the player's world changed, or when the overworld border
            // changed while they are in the dream world.
            if (previous != current || (changed && current == state.dream)) {
                player.field_13987.method_14364(new class_5889(current.method_8621()));
            }
        }
        // UUIDs of players no longer online are dropped, so the map holds only the current
        // players.
        state.dimensions.keySet().retainAll(online);
    }

    private static final class State {
        final class_3218 dream;
        final Map<UUID, class_3218> dimensions = new HashMap<>();
        /**
         * main is null until the first sync.
         */
        Snapshot main;

        State(class_3218 dream) {
            this.dream = dream;
        }
    }

    private record Snapshot(double size, double target, double x, double z, int warningBlocks, int warningTime) {
        static Snapshot of(class_2784 border) {
            return new Snapshot(border.method_11965(), border.method_11954(), border.method_11964(), border.method_11980(),
                    border.method_11972(), border.method_11956());
        }
    }
}

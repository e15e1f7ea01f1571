/*
 * Tracks, per server, the newest Discovery known for each id and applies it to saved copies.
 * current seeds the map with the saved copy and asks the catalog asynchronously for a newer one,
 * returning the saved copy in the meantime. publish overwrites the entry directly and pushes the
 * encoded update to every online player. item rewrites a stack's stored data only when current
 * returns a different object.
 */
package dev.drasafen.runtime;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.ItemTraits;
import dev.drasafen.core.MobTraits;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.Network;
import dev.drasafen.game.Stacks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/** Latest authored program for each immutable creation id. */
public final class LivePrograms {
    /**
     * Weak keys let a stopped server's entries be collected; clear removes them explicitly.
     */
    private static final Map<MinecraftServer, Map<String, Discovery>> LATEST = new WeakHashMap<>();

    /** Resolve a saved discovery to its latest known program. */
    public static Discovery current(class_3218 world, Discovery saved) {
        if (saved == null) return null;
        var server = world.method_8503();
        var versions = LATEST.computeIfAbsent(server, ignored -> new HashMap<>());
        // The first lookup for an id returns the saved copy itself. The catalog answer replaces it
        // later on the server thread, but only if the entry is still that saved copy, so a publish
        // made in the meantime is not overwritten.
        if (!versions.containsKey(saved.id())) {
            versions.put(saved.id(), saved);
            GameServices.get(server).inspect(
                    () -> GameServices.get(server).catalog.get(saved.id()))
                    .whenComplete((found, error) -> server.execute(() -> {
                        if (error == null && found != null && versions.get(saved.id()) == saved)
                            versions.put(saved.id(), found);
                    }));
        }
        Discovery latest = versions.get(saved.id());
        MobTraits oldMob = saved.traits() == null ? null : saved.traits().mob();
        MobTraits newMob = latest.traits() == null ? null : latest.traits().mob();
        Discovery effective = saved;
        // A robot whose mob traits changed adopts the new ones while keeping its other traits.
        if (!Objects.equals(oldMob, newMob) && saved.family().equals("robot")) {
            var old = saved.traits();
            effective = effective.withTraits(new ItemTraits(
                    old == null ? null : old.food(), old == null ? null : old.armor(),
                    old == null ? null : old.consumable(), old == null ? null : old.block(), newMob));
        }
        // When nothing differs, the same object comes back, which item relies on to skip rewriting
        // the stack.
        return Objects.equals(effective.program(), latest.program())
                ? effective : effective.withProgram(latest.program());
    }

    /** Publish a successful replacement and refresh authored client visuals immediately. */
    public static void publish(MinecraftServer server, Discovery updated) {
        LATEST.computeIfAbsent(server, ignored -> new HashMap<>()).put(updated.id(), updated);
        for (class_3222 player : server.method_3760().method_14571())
            Network.send(player, "visual_revision",
                    DiscoveryCodec.encode(updated));
    }

    /** Repair one item stack without changing the player's chosen custom name. */
    public static Discovery item(class_1799 stack, class_3218 world) {
        Discovery saved = Stacks.definition(stack);
        Discovery current = current(world, saved);
        // Identity comparison: a stack without a definition gives null for both and is left
        // unchanged.
        if (current != saved) {
            class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
            tag.method_10582("discovery", DiscoveryCodec.encode(current));
            // Clear any stop error left by the replaced program.
            class_2487 state = tag.method_10562("ic_script");
            state.method_10551("_ic_error");
            tag.method_10566("ic_script", state);
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
            stack.method_57379(class_9334.field_49632, Stacks.lore(current));
        }
        // Programs with client code need a stable per-stack instance id.
        if (current != null && current.program() != null && current.program().hasClient()
                && Stacks.instance(stack).isEmpty()) {
            class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
            // The random id is written once; later calls see a non-empty instance and keep it.
            tag.method_10582("ic_instance", UUID.randomUUID().toString());
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        }
        return current;
    }

    /**
     * Drops every cached version for the server, so the next current call starts from saved copies
     * again.
     */
    public static void clear(MinecraftServer server) { LATEST.remove(server); }
    private LivePrograms() {}
}

/*
 * Times cooldowns per player and discovery id, so all stacks of one discovery share a single
 * timer. Stacks without a definition use the player's own method_7357 tracker instead. The map is
 * keyed weakly by player, so a player object that is no longer referenced elsewhere takes its
 * timers with it. All access to the map goes through synchronized methods.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Per-player discovery cooldowns; cooldowns started on the server are also sent to the player's client. */
public final class DiscoveryCooldowns {
    /**
     * end is absolute world time; duration keeps the full length so fraction can scale what
     * remains.
     */
    private record Cooldown(long end, int duration) {}
    private static final Map<class_1657, Map<String, Cooldown>> PLAYERS =
            new WeakHashMap<>();

    public static void start(class_1657 player, class_1799 stack, int ticks) {
        Discovery discovery = Stacks.definition(stack);
        if (discovery == null) {
            player.method_7357().method_7906(stack.method_7909(), ticks);
            return;
        }
        receive(player, discovery.id(), ticks);
        if (player instanceof class_3222 serverPlayer)
            Network.send(serverPlayer, "cooldown", Discovery.JSON.toJson(
                    Map.of("id", discovery.id(), "ticks", ticks)));
    }

    public static synchronized void receive(class_1657 player, String id, int ticks) {
        Map<String, Cooldown> values = PLAYERS.computeIfAbsent(player, ignored -> new HashMap<>());
        long now = player.method_37908().method_8510();
        // Expired entries are pruned on every call; a tick count of 0 or less clears the id.
        values.values().removeIf(cooldown -> cooldown.end() <= now);
        if (ticks > 0) values.put(id, new Cooldown(now + ticks, ticks));
        else values.remove(id);
    }

    public static boolean active(class_1657 player, class_1799 stack) {
        return fraction(player, stack, 0F) > 0F;
    }

    public static synchronized float fraction(class_1657 player, class_1799 stack, float partialTick) {
        Discovery discovery = Stacks.definition(stack);
        if (discovery == null)
            return player.method_7357().method_7905(stack.method_7909(), partialTick);
        Map<String, Cooldown> values = PLAYERS.get(player);
        Cooldown cooldown = values == null ? null : values.get(discovery.id());
        if (cooldown == null) return 0F;
        // With a duration of 100 ending at 1100, time 1050 and partialTick 0.5 give (1100 - 1050 -
        // 0.5) / 100, or 0.495. Clamping keeps an overdue entry at 0.
        return Math.clamp((cooldown.end() - player.method_37908().method_8510() - partialTick)
                / cooldown.duration(), 0F, 1F);
    }

    private DiscoveryCooldowns() {}
}

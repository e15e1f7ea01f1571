/*
 * Keeps one Profile per player and loads and saves them through get, read and method_75. profile
 * creates entries on demand. discovered records a first-time discovery, updates the family counts
 * and the deepest depth, calls method_80, grants advancements by path and sends a "celebrate"
 * message with the discovery's name, color and firstWorld flag.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player research saved under "drasafen_research", each profile stored as a JSON string
 * keyed by the player's UUID string.
 */
public final class ResearchState extends class_18 {
    /**
     * Public mutable fields converted with Discovery.JSON; families counts new discoveries per
     * family name and maxDepth holds the deepest discovery seen.
     */
    public static class Profile {
        public Set<String> seen = new HashSet<>();
        public Set<String> favorites = new HashSet<>();
        public Map<String, Integer> families = new HashMap<>();
        public int maxDepth = 0;
    }

    private final Map<String, Profile> players = new HashMap<>();

    public static ResearchState get(MinecraftServer server) {
        return server.method_30002()
                .method_17983()
                .method_17924(
                        new class_18.class_8645<>(
                                ResearchState::new, ResearchState::read, null),
                        "drasafen_research");
    }

    public Profile profile(UUID id) {
        // A first lookup creates and keeps an empty profile without calling method_80.
        return players.computeIfAbsent(id.toString(), x -> new Profile());
    }

    public static ResearchState read(class_2487 nbt, class_7225.class_7874 lookup) {
        ResearchState state = new ResearchState();
        class_2487 records = nbt.method_10562("players");
        // A record that throws while parsing, or parses to null, is skipped, so one bad entry does
        // not stop the rest from loading.
        for (String key : records.method_10541()) {
            try {
                Profile p =
                        Discovery.JSON.fromJson(
                                Compat.getString(records, key, ""), Profile.class);
                if (p != null) state.players.put(key, p);
            } catch (RuntimeException ignored) {
            }
        }
        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 lookup) {
        class_2487 records = new class_2487();
        players.forEach((id, p) -> records.method_10582(id, Discovery.JSON.toJson(p)));
        nbt.method_10566("players", records);
        return nbt;
    }

    public void discovered(class_3222 player, Discovery d, boolean firstWorld) {
        Profile p = profile(player.method_5667());
        // Set.add returns false for an id already seen, so a repeat returns before any count,
        // method_80 call, grant or message.
        if (!p.seen.add(d.id())) return;
        // Adds 1 per new discovery, so a third new "food" id makes that family's count 3.
        p.families.merge(d.family(), 1, Integer::sum);
        p.maxDepth = Math.max(p.maxDepth, d.depth());
        method_80();
        grant(player, "first");
        if (d.family().equals("food")) grant(player, "food");
        if (d.family().equals("robot")) grant(player, "robot");
        if (d.family().equals("block")) grant(player, "builder");
        // "chain" is granted once maxDepth reaches 5, and "diversity" once six distinct families
        // have been recorded, checked again on each later new discovery.
        if (p.maxDepth >= 5) grant(player, "chain");
        if (p.families.size() >= 6) grant(player, "diversity");
        Network.send(
                player,
                "celebrate",
                Discovery.JSON.toJson(
                        Map.of(
                                "name",
                                d.readableName(),
                                "world",
                                firstWorld,
                                "color",
                                d.color())));
    }

    public static void grant(class_3222 player, String path) {
        class_8779 advancement =
                player.method_37908()
                        .method_8503()
                        .method_3851()
                        .method_12896(DrasaFen.id(path));
        // A path with no loaded advancement is ignored; otherwise the "discovered" criterion is
        // awarded.
        if (advancement != null)
            player.method_14236().method_12878(advancement, "discovered");
    }
}

/*
 * Drives a live server through Host from one temp run directory shared by all three tests. Items
 * delivered during a dream wait in a mailbox file and reach the inventory on waking or on a later
 * join. Research discoveries grant advancements and survive a save and reload, and a healing
 * discovery item goes on a cooldown that reaches the client. The static host and player are set up
 * once, and the mail test replaces both when it restarts the server from the same directory, so
 * its save files carry across the restart.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1588;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mailbox of a dreaming player, research advancements with their celebration, and discovery cooldowns. */
class WishMailResearchTest {
    /**
     * Kept so the mail test can restart the server on the same save directory and config.
     */
    private static Path run;
    private static Host host;
    private static class_3222 player;

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("wish-mail");
        // Installed under the run's config before the host starts, so the launched server finds it
        // there.
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
        host.tick(2);
        player = host.player();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void whatArrivesWhileDreamingWaitsInTheMailboxUntilTheDreamerWakes() throws Exception {
        Path mailbox = host.server().method_27050(class_5218.field_24188).resolve("drasafen/mailbox.json");
        host.runOnServer(() -> {
            // The block under the player and the half-block drop leave the player standing on it,
            // since a wish made in mid-air is refused and refunded instead of opening the dream.
            player.method_37908().method_8652(player.method_24515().method_10074(), class_2246.field_10340.method_9564(), 3);
            player.method_5784(class_1313.field_6308, new class_243(0, -0.5, 0));
            player.method_5673(class_1304.field_6173, new class_1799(DrasaFen.WISH_SHARD));
            WishRitual.make(player, "a quiet garden", 0);
            assertTrue(DreamTrials.active(player));
            // Something finished for the dreamer meanwhile (an /imagine result, a taken discovery).
            WishRitual.deliver(host.server(), player.method_5667(), new class_1799(class_1802.field_8279, 5), "test");
            return null;
        });
        // While the dream is active, the delivery is written to the mailbox file under the
        // player's UUID instead of the inventory, which still holds none of the 5 items.
        assertTrue(Files.readString(mailbox).contains(player.method_5667().toString()));
        assertEquals(0, count(class_1802.field_8279));

        // Waking empties this player's entry: the 5 items land in the inventory, the chat reports
        // 1 item, and the UUID leaves the file.
        host.command("/ic wake");
        assertTrue(host.chat().contains("[chat] /imagine · Delivered 1 item completed while you were away."), host.chat()::toString);
        assertEquals(5, count(class_1802.field_8279));
        assertFalse(Files.readString(mailbox).contains(player.method_5667().toString()));

        // Kept for a player who is gone, it is handed over when they join again.
        host.runOnServer(() -> {
            // With health set to 0 the delivery is not handed over live, so it stays in the
            // mailbox file across the stop and the restart on the same run directory.
            player.method_6033(0);
            WishRitual.deliver(host.server(), player.method_5667(), new class_1799(class_1802.field_17535, 3), "test");
            return null;
        });
        host.stop();
        // Both static fields are replaced here, so tests that run later use the restarted host and
        // its new player.
        host = HostLauncher.start(run);
        player = host.player();
        host.tick(2);
        // Only the message prefix is checked; the 3 items are then counted in the inventory.
        assertTrue(host.chat().stream().anyMatch(line -> line.startsWith("[chat] /imagine · Delivered ")), host.chat()::toString);
        assertEquals(3, count(class_1802.field_17535));
    }

    @Test
    void researchGrantsEachAdvancementOnceAndIsSaved() {
        host.runOnServer(() -> {
            ResearchState research = ResearchState.get(host.server());
            // A fresh profile: the wish granted in another test may already count.
            var profile = research.profile(player.method_5667());
            profile.seen.clear();
            profile.families.clear();
            // Five depth-1 finds in distinct families earn their own advancements but neither
            // chain nor diversity, as the next assertion checks.
            for (String family : List.of("food", "robot", "block", "tool", "weapon"))
                research.discovered(player, discovery(family, 1), false);
            assertFalse(advanced("chain") || advanced("diversity"));
            // One depth-5 device find tips chain and diversity; together with the five earlier
            // finds, it leaves food, robot, builder, chain and diversity all granted.
            research.discovered(player, discovery("device", 5), false);
            assertTrue(advanced("food") && advanced("robot") && advanced("builder") && advanced("chain") && advanced("diversity"));
            // discovery("food", 1) hashes to the same id as the earlier food find, and only this
            // call passes true, so exactly one celebrate packet names "food find".
            research.discovered(player, discovery("food", 1), true);
            assertEquals(1, celebrations("food find"));

            // Writing the state to a fresh compound and reading it back checks persistence: the
            // device id is still seen, and maxDepth holds the deepest find, 5.
            var saved = ResearchState.read(research.method_75(new class_2487(), null), null).profile(player.method_5667());
            assertTrue(saved.seen.contains(discovery("device", 5).id()));
            assertEquals(5, saved.maxDepth);
            return null;
        });
    }

    @Test
    void aHealingHitStartsACooldownThatTheClientLearns() {
        // Built as a version 2 discovery in the material family, with heal as its only tag and
        // bread and sweet berries as parents, so Stacks.create turns it into a DiscoveryItem
        // stack.
        JsonObject json = new JsonObject();
        json.addProperty("version", 2);
        json.addProperty("id", Discovery.hash("healing charm"));
        json.addProperty("name", "healing charm");
        json.addProperty("readableName", "Healing Charm");
        json.addProperty("family", "material");
        json.addProperty("shape", "orb");
        json.addProperty("detail", "plain");
        JsonArray tags = new JsonArray();
        tags.add("heal");
        json.add("tags", tags);
        JsonArray parents = new JsonArray();
        for (String parent : List.of("bread", "sweet_berries")) {
            JsonObject ingredient = new JsonObject();
            ingredient.addProperty("key", "minecraft:" + parent);
            ingredient.addProperty("name", parent);
            parents.add(ingredient);
        }
        json.add("parents", parents);
        class_1799 charm = Stacks.create(Discovery.JSON.fromJson(json, Discovery.class));
        // The target is constructed but never added to the world; only the charm's effect on the
        // player is checked.
        class_1588 target = new class_1588(class_1299.field_6051, player.method_37908());
        host.runOnServer(() -> {
            // Health starts at 10 and both hits run in the same server task, so the second hit
            // falls inside the cooldown the first one started.
            player.method_6033(10);
            ((DiscoveryItem) charm.method_7909()).method_7873(charm, target, player);
            ((DiscoveryItem) charm.method_7909()).method_7873(charm, target, player);
            return null;
        });
        // 10 plus one heal gives 11; a second heal would have read 12.
        assertEquals(11, host.runOnServer(player::method_6032), "the second hit waits for the cooldown");
        // Exactly one cooldown response packet was sent, for the first hit.
        assertEquals(1, player.packets.stream().filter(p -> p instanceof Network.Response r && r.kind().equals("cooldown")).count());
        // One tick lets the client take in the cooldown packet before it is queried.
        host.tick(1);
        assertTrue(DiscoveryCooldowns.active(host.client().field_1724, charm));
    }

    /**
     * Ids are the hash of family plus depth, so the same family and depth always give the same
     * discovery id; readableName becomes family + " find".
     */
    private static Discovery discovery(String family, int depth) {
        JsonObject json = new JsonObject();
        json.addProperty("version", 2);
        json.addProperty("id", Discovery.hash(family + depth));
        json.addProperty("family", family);
        json.addProperty("depth", depth);
        json.addProperty("readableName", family + " find");
        return Discovery.JSON.fromJson(json, Discovery.class);
    }

    private static boolean advanced(String path) {
        // Looks up the advancement registered under DrasaFen.id(path) on the server and reads this
        // player's progress on it.
        return player.method_14236().method_12882(host.server().method_3851().method_12896(DrasaFen.id(path))).method_740();
    }

    private static long celebrations(String name) {
        // Matches the name as it appears in the packet's JSON text, with no space after the colon.
        return player.packets.stream().filter(p -> p instanceof Network.Response r && r.kind().equals("celebrate")
                && r.json().contains("\"name\":\"" + name + "\"")).count();
    }

    private static int count(class_1792 item) {
        // Sums the counts of every inventory slot holding the item, on the server thread, so split
        // stacks are all counted.
        return host.runOnServer(() -> {
            int count = 0;
            for (int i = 0; i < player.method_31548().method_5439(); i++)
                if (player.method_31548().method_5438(i).method_7909() == item)
                    count += player.method_31548().method_5438(i).method_7947();
            return count;
        });
    }
}

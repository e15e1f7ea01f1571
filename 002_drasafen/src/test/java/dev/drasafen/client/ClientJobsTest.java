/*
 * Drives the client's screens and HUD end to end through one host started once for the whole
 * class. The tests run in @Order sequence and share state. The key saved by the first test is the
 * baseline that tests 2 and 3 compare the settings file against. Discoveries and favourites pile
 * up in the server catalog, and the take test restores the permission level and creative mode it
 * changes. The helpers read everything drawn through client.render().drawn, find widgets by label
 * among the current screen's buttons, and press or await while calling host.tick so that server
 * and client advance together.
 */
package dev.drasafen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.Network;
import dev.drasafen.game.ResearchState;
import dev.drasafen.game.Stacks;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.Panel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_7924;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client's screens and HUD, as the host player reaches them against the AI stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    /**
     * Shared by every test; started in start and stopped in stop.
     */
    static Host host;
    static class_310 client;
    static Path settingsFile;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("client-jobs");
        // Installed into the run's config directory before HostLauncher.start, so it is in place
        // when the host launches.
        LoopbackAI.install(run.resolve("config"));
        // Test 1 writes "{}" here to force onboarding, and tests 2 and 3 snapshot and compare this
        // file's text.
        settingsFile = run.resolve("config/drasafen-openai.json");
        host = HostLauncher.start(run);
        client = host.client();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    @Order(1)
    void settingsOpenOnFirstLaunchAndFromTheTitlePauseAndOptionsScreens() throws Exception {
        // A first launch: nothing is set up, so the title screen hands over to onboarding once.
        Files.writeString(settingsFile, "{}");
        // field_1755 is what every assertion reads as the current screen, so this title instance
        // is compared by identity later.
        class_442 title = new class_442();
        client.method_1507(title);
        // The hand-over happens on a later tick, not inside method_1507, hence the await.
        await(() -> client.field_1755 instanceof AISettingsScreen);
        assertEquals("Welcome to /imagine", client.field_1755.field_22785.getString());
        // field() returns the first class_342 on the screen, which here is the key field.
        field().method_1852("sk-typed");
        press("Test & save");
        // The connection test runs asynchronously and the file is written only after success, so
        // the file is read only once "Connected" is drawn.
        await(() -> shown().contains("Connected"));
        JsonObject saved = JsonParser.parseString(Files.readString(settingsFile)).getAsJsonObject();
        assertEquals("sk-typed", saved.getAsJsonObject("keys").get("openai").getAsString());
        // No model was chosen, so the first of LoopbackAI.MODELS is the one saved.
        assertEquals(LoopbackAI.MODELS.getFirst(), saved.get("astraModel").getAsString());
        // Leaving onboarding returns to the very title instance that triggered it, not a new one.
        press("Start playing");
        assertSame(title, client.field_1755);

        // The title screen carries the button, once even after a re-layout; onboarding is not offered again.
        title.method_41843();
        // If onboarding were still pending, this tick would replace the title; assertSame proves
        // it does not.
        client.tick();
        assertSame(title, client.field_1755);
        assertEquals(1, title.buttons.stream().filter(b -> label(b).equals("/imagine · AI settings")).count());
        press("/imagine · AI settings");
        assertEquals("/imagine · AI settings", client.field_1755.field_22785.getString());
        press("Done");
        assertSame(title, client.field_1755);
        // Both screen types get an "/imagine" button, and Done must return to that same instance.
        for (class_437 screen : List.of(new class_433(), new class_429())) {
            client.method_1507(screen);
            press("/imagine");
            assertInstanceOf(AISettingsScreen.class, client.field_1755);
            press("Done");
            assertSame(screen, client.field_1755);
        }
        // Clearing the screen keeps the next test from starting on a leftover settings screen.
        client.method_1507(null);
    }

    @Test
    @Order(2)
    void anUntestedKeyOrAStaleTestIsNeverSaved() throws Exception {
        // The baseline is whatever test 1 saved, so any write by this test shows up as a
        // difference.
        String before = Files.readString(settingsFile);
        AISettingsScreen settings = new AISettingsScreen();
        client.method_1507(settings);
        // A model the provider refuses: the test fails, its reason shows, the key stays unsaved.
        settings.selectModel("no-such-model");
        field().method_1852("sk-refused");
        press("Test & save");
        await(() -> shown().contains("does not exist"));
        assertEquals(before, Files.readString(settingsFile));

        // A test whose screen was left meanwhile is dropped, whatever it answered.
        settings.selectModel(LoopbackAI.MODELS.getFirst());
        // This test would succeed, but Done leaves the screen before the answer can be handled.
        press("Test & save");
        press("Done");
        // Fifty ticks of 20 ms give the late answer about a second to arrive and be dropped.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            client.tick();
        }
        assertEquals(before, Files.readString(settingsFile));
        // Reopening the same instance checks that the late answer did not set its status either.
        client.method_1507(settings);
        assertFalse(shown().contains("Connected"), shown());
        client.method_1507(null);
    }

    @Test
    @Order(3)
    void anUnreadableSettingsFileIsBackedUpAndReset() throws Exception {
        String before = Files.readString(settingsFile);
        // The finally restores the saved key, which later tests depend on.
        try {
            Files.writeString(settingsFile, "[not settings");
            client.method_1507(new AISettingsScreen());
            assertTrue(shown().contains("Could not read AI settings"), shown());
            // button() only finds visible buttons, so a null here means saving is hidden until the
            // reset.
            assertNull(button("Test & save"));
            press("Back up & reset settings");
            // The reset moves the file aside under a ".bak-" name rather than leaving it in place.
            assertFalse(Files.exists(settingsFile));
            try (var files = Files.list(settingsFile.getParent())) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("drasafen-openai.json.bak-")));
            }
            assertNotNull(button("Test & save"));
        } finally {
            Files.writeString(settingsFile, before);
            client.method_1507(null);
        }
    }

    @Test
    @Order(4)
    void theJournalSearchesFiltersPagesFavouritesShowsHistoryAndTakes() throws Exception {
        // The child's parent key "ic:" + root.id() ties Ember Cake to Ember Stone, which History
        // later names.
        Discovery root = design("Ember Stone", "material", "minecraft:amethyst_shard");
        put(root, true);
        // Six more seen foods make the list longer than the three rows that fit, so paging has
        // something to show.
        for (int i = 1; i <= 6; i++) put(design("Bread Loaf " + i, "food", "minecraft:wheat_seeds"), true);
        Discovery child = design("Ember Cake", "food", "ic:" + root.id());
        put(child, true);
        host.command("/ic book");
        await(() -> client.field_1755 instanceof JournalScreen);
        assertTrue(shown().contains("Ember Cake"), shown());
        // rows() counts list lines ending " · 1", which works because design() gives every
        // creation depth 1.
        assertEquals(3, rows(), "rows that fit the window");

        // Page two starts with Bread Loaf 1 and no longer shows Ember Cake; ‹ brings back the
        // first page.
        press("›");
        await(() -> shown().contains("Bread Loaf 1") && !shown().contains("Ember Cake"));
        press("‹");
        await(() -> shown().contains("Ember Cake") && !shown().contains("Bread Loaf 1"));

        // The search waits for typing to pause, then asks.
        field().method_1852("emb");
        // Two quick edits: only the settled query "ember" should apply, leaving Ember Stone and
        // Ember Cake.
        field().method_1852("ember");
        await(() -> rows() == 2 && !shown().contains("Bread Loaf"));

        // ★ on the selected (first) row, then the favourites-only list.
        press("☆");
        await(() -> button("★") != null);
        assertTrue(profile().favorites.contains(child.id()));
        // With only Ember Cake starred, the favourites filter leaves one row.
        press("Favorites");
        await(() -> rows() == 1);
        // While on, the toggle is labelled "Favorites only"; pressing it turns the filter off and
        // both search matches return.
        press("Favorites only");
        await(() -> rows() == 2);

        // The family button is labelled with its current filter and steps on each press: from All
        // to a filter keeping only Ember Stone, then from Materials to one keeping only Ember
        // Cake.
        press("All");
        await(() -> rows() == 1 && shown().contains("Ember Stone") && !shown().contains("Ember Cake"));
        press("Materials");
        await(() -> rows() == 1 && shown().contains("Ember Cake"));

        // History of the selected creation names its parents.
        select("Ember Cake");
        press("History");
        await(() -> shown().contains("Discovery history") && shown().contains("Ember Cake = Ember Stone + "));

        // Take delivers a copy, since the host is in creative mode.
        press("Take");
        // The copy is checked in the server-side inventory list field_7547, by comparing each
        // stack's definition with child.
        await(() -> host.runOnServer(() -> host.player().method_31548().field_7547.stream()
                .anyMatch(s -> child.equals(Stacks.definition(s)))));
        press("Done");
        // Done closes the journal to no screen at all.
        assertNull(client.field_1755);
    }

    @Test
    @Order(5)
    void takeIsOnlyForCreativeOrOperators() throws Exception {
        // Both lamps go into the catalog, but only Seen Lamp is marked seen by the player.
        Discovery seen = design("Seen Lamp", "device", "minecraft:bread");
        Discovery unseen = design("Unseen Lamp", "device", "minecraft:bread");
        put(seen, true);
        put(unseen, false);
        try {
            // Permission 0 and survival together: the button still exists but is hidden, so it is
            // looked up with hidden set to true.
            host.player().setPermissionLevel(0);
            host.runOnServer(() -> host.player().method_7336(class_1934.method_8378("survival", null)));
            host.command("/ic book");
            await(() -> client.field_1755 instanceof JournalScreen && shown().contains("Unseen Lamp"));
            assertFalse(button("Take", true).field_22764);
            // taken sends the request directly, bypassing the button, so this also checks that the
            // server refuses it.
            assertFalse(taken(seen));

            host.runOnServer(() -> host.player().method_7336(class_1934.method_8378("creative", null)));
            // The pause lets the game-mode change reach the client before the journal is reopened.
            Thread.sleep(150);
            host.command("/ic book");
            await(() -> button("Take") != null);
            select("Unseen Lamp");
            // In creative, Take is disabled (field_22763 false) for the unseen lamp, and a direct
            // request still yields nothing for it, while the seen lamp is delivered.
            assertFalse(button("Take").field_22763);
            assertFalse(taken(unseen));
            assertTrue(taken(seen));
        } finally {
            // Permission 4 and creative are restored here, whatever failed above.
            host.player().setPermissionLevel(4);
            host.runOnServer(() -> host.player().method_7336(class_1934.method_8378("creative", null)));
            client.method_1507(null);
        }
    }

    @Test
    @Order(6)
    void aRemoteServerIsAskedAboutOnceAndARefusalKeepsItsCodeOff() throws Exception {
        // Trust answers are stored in this JSON in the config directory, keyed by host name.
        Path trusted = Path.of(System.getProperty("fabric.configDir"), "drasafen-trusted-servers.json");
        // The UUID in each source keeps every generated class text distinct.
        String source = visual("Refused");
        try {
            // connect makes the client look remote: no integrated server, only a server entry with
            // this address.
            connect("play.example.net:25565");
            // The first client code from that server: the question comes on the next tick.
            ClientPlayNetworking.receive(new Network.Response("visual_definition", definition(source)));
            // The trust question appears after one tick, as a class_410 screen.
            host.tick(1);
            assertInstanceOf(class_410.class, client.field_1755);
            assertTrue(shown().contains("Run this server's AI-written code?"), shown());
            press("Don't run it");
            assertNull(client.field_1755);
            // The answer is saved under the host name without its port.
            assertFalse(JsonParser.parseString(Files.readString(trusted)).getAsJsonObject()
                    .get("play.example.net").getAsBoolean());
            // Loading the refused code fails with a message rather than running it.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> JavaPrograms.loadVisual(source).get());
            assertTrue(refused.getCause().getMessage().contains("not authored on this installation"));

            // The saved answer holds on the next visit: no question.
            ServerTrust.disconnected();
            assertFalse(ServerTrust.allowed());
            host.tick(1);
            assertNull(client.field_1755);

            // A second server, given without a port, is trusted this time; the answer saves true
            // and lets its code load.
            connect("friends.example.net");
            ClientPlayNetworking.receive(new Network.Response("visual_definition", definition(visual("Trusted"))));
            host.tick(1);
            press("Trust this server");
            assertTrue(JsonParser.parseString(Files.readString(trusted)).getAsJsonObject()
                    .get("friends.example.net").getAsBoolean());
            assertTrue(ServerTrust.allowed());
            assertNotNull(JavaPrograms.loadVisual(visual("Trusted")).get());
        } finally {
            // The finally puts back the host's own server so later tests behave as on a local
            // world.
            ServerTrust.disconnected();
            client.serverEntry = null;
            client.server = host.server();
        }
    }

    @Test
    @Order(7)
    void thePanelBrowserSaysItIsUnavailableAndAsksBeforeTheExternalBrowser() throws Exception {
        // A random token names this panel; the "browser" message reuses it to attach to the same
        // panel.
        String token = UUID.randomUUID().toString();
        String url = "https://example.org/page";
        // A 300 by 140 panel with one browser button that opens the URL.
        Panel panel = new Panel("Links", 300, 140).browser("open", 12, 70, 276, 22, "Open", url);
        panel(token, "view", "document", panel.toJson());
        await(() -> client.field_1755 instanceof PanelScreen);
        class_437 panelScreen = client.field_1755;
        panel(token, "browser", "url", url);
        await(() -> client.field_1755 instanceof EmbeddedBrowserScreen);
        // Without the embedded browser the screen says so, and still puts the URL in its field.
        assertTrue(shown().contains("Embedded browser unavailable: MCEF is not installed."), shown());
        assertEquals(url, field().method_1882());

        press("External browser");
        // The external browser is only opened after a confirmation naming the URL; Cancel returns
        // to the browser screen.
        assertTrue(shown().contains("Open this link?") && shown().contains(url), shown());
        press("Cancel");
        assertInstanceOf(EmbeddedBrowserScreen.class, client.field_1755);
        press("Close");
        // Close goes back to the same panel instance, which is then closed so that no screen
        // remains.
        assertSame(panelScreen, client.field_1755);
        client.field_1755.method_25419();
    }

    @Test
    @Order(8)
    void theHudShowsTheDreamTheCelebrationAndTheFinale() throws Exception {
        // The current world is kept so the finally can put it back.
        class_638 world = client.field_1687;
        try {
            // A world keyed drasafen:dream with no dream state sent yet shows the entry hints.
            client.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223,
                    class_2960.method_60655("drasafen", "dream")));
            assertTrue(shown().contains("Entering the dream…") && shown().contains("G — wake anytime")
                    && shown().contains("R — change trial"), shown());
            // elapsedSeconds 65 is drawn as 1:05, and "danger":true adds the wake warning.
            send("dream", "{\"active\":true,\"trial\":\"parkour\",\"title\":\"Starlit path\",\"hint\":\"Reach the star\","
                    + "\"progress\":3,\"total\":8,\"elapsedSeconds\":65,\"danger\":true,\"passed\":false,\"ready\":false,\"completed\":0}");
            assertTrue(shown().contains("Starlit path") && shown().contains("3 / 8")
                    && shown().contains("DANGER NEAR YOUR BODY — G TO WAKE") && shown().contains("1:05"), shown());
        } finally {
            // The real world comes back and DreamHud is cleared, so the following HUD checks do
            // not show dream text.
            client.field_1687 = world;
            DreamHud.clear();
        }

        // "world":true selects the world-first banner for the named discovery.
        send("celebrate", "{\"world\":true,\"name\":\"Amber Lamp\"}");
        assertTrue(shown().contains("WORLD FIRST DISCOVERY") && shown().contains("Amber Lamp"), shown());
        JsonObject finale = new JsonObject();
        finale.add("history", JsonParser.parseString("[\"Amber Lamp = glass + fire\"]"));
        // Each history line is drawn as sent, next to the finale title.
        finale.add("discoveries", JsonParser.parseString("[" + Discovery.JSON.toJson(design("Amber Lamp", "block", "minecraft:ice")) + "]"));
        finale.addProperty("x", 0);
        finale.addProperty("y", 64);
        finale.addProperty("z", 0);
        send("finale", finale.toString());
        assertTrue(shown().contains("HEART OF INFINITY") && shown().contains("Amber Lamp = glass + fire"), shown());
    }

    // --- helpers ---

    private static long created;

    /** A creation of the family made from the parent and ice, as the crafter records it. */
    static Discovery design(String name, String family, String parent) {
        // Each call increments created, so every design has a distinct, increasing creation value.
        JsonObject json = new JsonObject();
        json.addProperty("version", 2);
        json.addProperty("id", Discovery.hash(name));
        // "Ember Cake" becomes "ember_cake".
        json.addProperty("name", name.toLowerCase().replace(' ', '_'));
        json.addProperty("readableName", name);
        json.addProperty("created", ++created);
        json.addProperty("family", family);
        json.addProperty("shape", "orb");
        json.addProperty("detail", "plain");
        // Depth 1 is what rows() relies on to recognise list rows.
        json.addProperty("depth", 1);
        // Two parents: the given key first, then ice.
        json.add("parents", JsonParser.parseString("[{\"key\":\"" + parent + "\",\"name\":\"" + parent
                + "\"},{\"key\":\"minecraft:ice\",\"name\":\"ice\"}]"));
        return Discovery.JSON.fromJson(json, Discovery.class);
    }

    private static void put(Discovery d, boolean seen) {
        // The catalog and research state live on the server, so they are changed on its thread;
        // the lambda returns null because runOnServer expects a value.
        host.runOnServer(() -> {
            GameServices.get(host.server()).catalog.put(d);
            if (seen) ResearchState.get(host.server()).profile(host.player().method_5667()).seen.add(d.id());
            return null;
        });
    }

    /** The journal's list rows: each shows its family and depth under the name. */
    private static long rows() {
        // Matches the " · 1" family-and-depth line each row draws, given depth 1 from design().
        return client.render().drawn.stream().filter(line -> line.endsWith(" · 1")).count();
    }

    private static ResearchState.Profile profile() {
        return host.runOnServer(() -> ResearchState.get(host.server()).profile(host.player().method_5667()));
    }

    /** Sends a take request as the journal does and tells whether a copy arrived. */
    private static boolean taken(Discovery d) throws Exception {
        // The pause clears the server's 100 ms request spacing, and 20 ticks of 20 ms give the
        // reply time to land.
        Thread.sleep(150);
        ClientPlayNetworking.send(new Network.Request("take", d.id(), 0));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            host.tick(1);
        }
        return host.runOnServer(() -> host.player().method_31548().field_7547.stream()
                .anyMatch(s -> d.equals(Stacks.definition(s))));
    }

    /** Clicks the journal's list row showing the name. */
    private static void select(String name) {
        JournalScreen journal = (JournalScreen) client.field_1755;
        // The journal box is min(530, width - 12) wide and centred; for a width of 854 the box is
        // 530 wide and left = 162.
        int left = (journal.field_22789 - Math.min(530, journal.field_22789 - 12)) / 2;
        // The same for height with 336; for a height of 480, top = 72.
        int top = (journal.field_22790 - Math.min(336, journal.field_22790 - 12)) / 2;
        for (int row = 0; row < 6; row++) {
            // Rows are tried 31 pixels apart, starting 80 below the top, at x = left + 20.
            journal.method_25402(left + 20, top + 80 + row * 31, 0);
            List<String> drawn = client.render().drawn;
            // The selected entry's name is drawn a second time in the detail pane.
            if (drawn.stream().filter(name::equals).count() == 2) return;
        }
        throw new AssertionError("no row " + name + ": " + shown());
    }

    private static void connect(String address) {
        client.server = null;
        // A null server with a server entry is what marks the session as remote.
        client.serverEntry = new class_642("Remote", address);
    }

    private static String visual(String name) {
        return "import dev.drasafen.runtime.VisualBehavior;\nimport dev.drasafen.runtime.VisualContext;\n"
                + "public class Visual implements VisualBehavior {\n    // " + name + " " + UUID.randomUUID() + "\n"
                + "    public void onEvent(VisualContext c) throws Exception {}\n}\n";
    }

    private static String definition(String clientSource) {
        JsonObject json = Discovery.JSON.toJsonTree(design("Remote Lamp", "device", "minecraft:bread")).getAsJsonObject();
        // Wrapping the source in a JsonPrimitive escapes its quotes and newlines inside the
        // program JSON.
        json.add("program", JsonParser.parseString("{\"apiVersion\":2,\"source\":\"class B {}\",\"clientSource\":"
                + new com.google.gson.JsonPrimitive(clientSource) + "}"));
        return json.toString();
    }

    private static void panel(String token, String op, String key, String value) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("op", op);
        json.addProperty("token", token);
        json.addProperty("revision", 1);
        json.addProperty(key, value);
        // revision is always 1 here; op and token choose the panel operation and target.
        Network.send(host.player(), "panel", json.toString());
    }

    /** The server sends a response to the host player; the client handles it on its next tick. */
    private static void send(String kind, String json) {
        Network.send(host.player(), kind, json);
        // A single client tick lets the client handle the response.
        client.tick();
    }

    private static String label(class_339 widget) {
        return widget.message() == null ? "" : widget.message().getString();
    }

    private static class_4185 button(String label) {
        return button(label, false);
    }

    private static class_4185 button(String label, boolean hidden) {
        for (class_339 widget : client.field_1755.buttons)
            if (widget instanceof class_4185 b && (hidden || widget.field_22764) && label(widget).equals(label)) return b;
        return null;
    }

    /** Presses a button, past the server's 100 ms spacing of journal requests. */
    private static void press(String label) throws InterruptedException {
        class_4185 button = button(label);
        assertNotNull(button, () -> "no button " + label + " on " + shown());
        // 120 ms clears the server's 100 ms request spacing, so no press is dropped.
        Thread.sleep(120);
        button.method_25306();
    }

    private static class_342 field() {
        for (class_339 widget : client.field_1755.buttons)
            if (widget instanceof class_342 text) return text;
        throw new AssertionError("no text field");
    }

    private static String shown() {
        return String.join(" ", client.render().drawn);
    }

    /** Ticks the host (server and client) until done, for at most a minute. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1200 waits of 50 ms make the one-minute limit; a failure reports the drawn text.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.tick(1);
        }
        assertTrue(done.getAsBoolean(), ClientJobsTest::shown);
    }
}

/*
 * Drives the /ic world-mod commands end to end on a launched host: each test requests a rule with
 * /ic mod, waits for it to be announced and listed [on], then checks the saved JSON under
 * world/drasafen/rules, the /ic mods listing and the packets the host player received. One host
 * and one temp run directory serve every test, so rules from earlier tests stay installed and
 * numbers keep growing; tests therefore find their rule by request text and returned number, never
 * by a fixed position. All asynchronous results are observed through await, which advances the
 * server by ticking it itself.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.runtime.JavaPrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World mods as an operator makes and manages them in the host, against the AI stand-in. */
class WorldModsTest {
    /**
     * Shared by every test and reassigned by the restart test, so helpers must read this static
     * field each time rather than keep a copy.
     */
    private static Host host;
    /**
     * The restart test relaunches on this same directory, so saved rules and their numbers must
     * survive there.
     */
    private static Path run;
    /**
     * Only resolved here; it is first read once a rule has been saved.
     */
    private static Path rules;
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        run = Files.createTempDirectory("world-mods");
        config = run.resolve("config");
        // Installed into the config directory before HostLauncher.start, so it is in place when
        // the host launches.
        LoopbackAI.install(config);
        host = HostLauncher.start(run);
        rules = run.resolve("world/drasafen/rules");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Ticks the host until the condition holds (at most 60 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so a condition that already holds returns without
        // ticking; otherwise each pass asserts the 60 s deadline, ticks once, then sleeps 20 ms
        // before checking again, and a timeout fails with "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.tick(1);
        }
    }

    /**
     * Callers record host.chat().size() before their command, so messages left by earlier tests
     * cannot satisfy a match.
     */
    private static String shownSince(int from) {
        List<String> chat = host.chat();
        return String.join("\n", chat.subList(from, chat.size()));
    }

    /** Runs /ic mod and waits for its announcement; returns the rule's number. */
    private static int mod(String request) throws InterruptedException {
        int from = host.chat().size();
        // The command's own reply must already echo the request in the "Writing world mod" line;
        // installing is reported later in chat.
        assertTrue(host.command("/ic mod " + request).contains("[chat] Writing world mod: " + request + " …"));
        // The first installed line after from gives the number, e.g. World mod #7 "Zombies"
        // installed yields 7.
        Pattern installed = Pattern.compile("World mod #(\\d+) \"[^\"]*\" installed");
        await(() -> installed.matcher(shownSince(from)).find());
        // The matcher inside the await lambda is not kept, so the search is repeated once to read
        // the group.
        Matcher m = installed.matcher(shownSince(from));
        assertTrue(m.find());
        int number = Integer.parseInt(m.group(1));
        // Being announced is not enough: the helper returns only when the listing shows the rule
        // enabled, so callers can act on it at once.
        await(() -> listed(number).contains("[on]"));
        return number;
    }

    /** The /ic mods line of rule n. */
    private static String listed(int n) {
        // The trailing space in the prefix keeps #1 from matching #12; an absent rule gives an
        // empty string, so contains checks on it simply fail.
        return host.command("/ic mods").stream().filter(l -> l.startsWith("[chat] #" + n + " ")).findFirst().orElse("");
    }

    private static JsonObject file(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    /** The saved rule whose request is this one, once written. */
    private static Path saved(String request) throws Exception {
        // A one-element array lets the await lambda hand the path out.
        Path[] found = new Path[1];
        await(() -> {
            // Only .json names in the folder itself are read, so the deleted backup folder is
            // skipped; matching by request prefix still finds a rule after a rewrite appends " |
            // change" to its request, and when several match the last one listed wins.
            try (var files = Files.list(rules)) {
                for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList())
                    if (file(f).get("request").getAsString().startsWith(request)) found[0] = f;
            } catch (Exception e) {
                // Not written yet.
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The payloads of one kind sent to the player so far. */
    private static List<String> sent(String kind) {
        // Filters everything the host player has received to Network.Response packets of this
        // kind, in arrival order, and keeps only their JSON payload strings.
        return host.player().packets.stream().filter(p -> p instanceof Network.Response r && r.kind().equals(kind))
                .map(p -> ((Network.Response) p).json()).toList();
    }

    /** The rule's state as last synced to the players. */
    private static class_2487 synced(String id) {
        // Keeps the rule_state payloads for this id and parses only the latest state string; with
        // none yet it returns an empty class_2487, so key checks just report absent while await
        // keeps ticking.
        List<String> states = sent("rule_state").stream().map(j -> JsonParser.parseString(j).getAsJsonObject())
                .filter(j -> j.get("id").getAsString().equals(id)).map(j -> j.get("state").getAsString()).toList();
        try {
            return states.isEmpty() ? new class_2487() : class_2522.method_10718(states.getLast());
        } catch (CommandSyntaxException e) {
            // The await lambdas cannot throw checked exceptions, so an unparsable state becomes an
            // AssertionError and fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    void modIsAuthoredSavedLoadedSyncedAndAnnounced() throws Exception {
        // One request is followed through saving, listing, the definition packet and then the
        // synced state.
        int n = mod("all zombies fly");
        JsonObject rule = file(saved("all zombies fly"));
        String id = rule.get("id").getAsString();
        assertTrue(rule.get("enabled").getAsBoolean());
        assertTrue(rule.get("source").getAsString().contains("class Rule implements WorldBehavior"));
        assertTrue(listed(n).contains(rule.get("title").getAsString()));
        // The rule has client code, so its definition goes to the players, then its state once it ran.
        assertTrue(sent("rule_definition").stream().anyMatch(j -> j.contains(id)));
        // Waiting for on_tick in the synced state shows the rule has run on ticks; by then on_init
        // must also be recorded.
        await(() -> synced(id).method_10545("on_tick"));
        assertTrue(synced(id).method_10545("on_init"));
    }

    @Test
    void modsModoffModonAndModdelManageRules() throws Exception {
        int n = mod("rain grows flowers");
        Path file = saved("rain grows flowers");
        String id = file(file).get("id").getAsString();
        // The disable reply names the rule by the title saved in its file.
        assertTrue(host.command("/ic modoff " + n).contains("[chat] World mod \"" + file(file).get("title").getAsString() + "\" disabled."));
        assertTrue(listed(n).contains("[off]"));
        // The file is rewritten after the reply, so a read can hit it mid-write; any failure
        // counts as not yet and the check retries.
        await(() -> {
            try {
                return !file(file).get("enabled").getAsBoolean();
            } catch (Exception e) {
                return false;
            }
        });
        // Disabling sends the player a rule_remove carrying the id.
        assertTrue(sent("rule_remove").contains(id));
        host.command("/ic modon " + n);
        await(() -> listed(n).contains("[on]"));

        // Counting the removals first lets the check expect the id at exactly the next index,
        // proving that deletion sends a removal of its own.
        int removes = sent("rule_remove").size();
        assertTrue(String.join("\n", host.command("/ic moddel " + n)).contains("removed (backup in drasafen/rules/deleted)"));
        assertFalse(host.command("/ic mods").stream().anyMatch(l -> l.contains("rain grows flowers")));
        assertEquals(id, sent("rule_remove").get(removes));
        Path backup = rules.resolve("deleted").resolve(id + ".json");
        // Both the backup, named by the id, and the absence of the original are awaited rather
        // than checked at once.
        await(() -> Files.exists(backup) && !Files.exists(file));
    }

    @Test
    void badNumbersAndNonOperatorsAreRefused() throws Exception {
        int n = mod("cows moo twice");
        // Rule number 0 is refused by the argument parser itself, before any rule lookup.
        assertTrue(host.command("/ic modon 0").getFirst().contains("Integer must not be less than 1, found 0"));
        // A number 40 past the newest rule has no rule, so the rewrite gets the "No world mod"
        // reply instead of starting.
        assertEquals(List.of("[chat] No world mod #" + (n + 40) + ". /ic mods lists them."),
                host.command("/ic modfix " + (n + 40) + " louder"));
        // At permission level 0 every /ic mod command is hidden, so each reports an unknown
        // command; the finally restores level 4 because later tests share this player.
        host.player().setPermissionLevel(0);
        try {
            for (String command : List.of("/ic mod pigs fly", "/ic modoff " + n, "/ic modon " + n, "/ic moddel " + n,
                    "/ic modfix " + n + " louder"))
                assertTrue(host.command(command).getFirst().contains("Unknown or incomplete command"), command);
            // The rule is still on, so none of the refused commands took effect.
            assertTrue(listed(n).contains("[on]"));
        } finally {
            host.player().setPermissionLevel(4);
        }
    }

    @Test
    void modfixRewritesTheRuleKeepingItsStateAndReloads() throws Exception {
        int n = mod("creepers glow");
        String id = file(saved("creepers glow")).get("id").getAsString();
        await(() -> synced(id).method_10545("on_tick"));
        // The first source's on_init value; the rewrite must keep it, while on_reload gets a value
        // from the new source.
        String before = synced(id).method_10558("on_init");
        int from = host.chat().size();
        assertTrue(host.command("/ic modfix " + n + " make them glow blue").getFirst().contains("Rewriting world mod"));
        // The live update is announced in chat, and only after that does on_reload appear in the
        // synced state.
        await(() -> shownSince(from).contains("updated live"));
        await(() -> synced(id).method_10545("on_reload"));
        class_2487 state = synced(id);
        // The old source's state stays; the new source runs from on_reload on.
        assertEquals(before, state.method_10558("on_init"));
        assertNotEquals(before, state.method_10558("on_reload"));
        // The new source is running once on_tick later holds the same value that on_reload
        // recorded.
        await(() -> synced(id).method_10558("on_tick").equals(state.method_10558("on_reload")));
        // The request keeps the original text and appends the change after " | ", which is why
        // saved matches by prefix.
        assertEquals("creepers glow | make them glow blue", file(saved("creepers glow")).get("request").getAsString());
    }

    @Test
    void modfixOfARuleDeletedMeanwhileLeavesItDeleted() throws Exception {
        int n = mod("wolves howl");
        Path file = saved("wolves howl");
        int from = host.chat().size();
        // The delete follows the rewrite at once, so the rewrite finishes after the rule is gone.
        host.command("/ic modfix " + n + " howl louder");
        host.command("/ic moddel " + n);
        // Either outcome ends the wait; the assertions then require the "unchanged" one and no
        // resurrected file.
        await(() -> shownSince(from).contains("World mod unchanged") || shownSince(from).contains("updated live"));
        // Let the queued file writes finish.
        GameServices.get(host.server()).inspect(() -> null).get();
        assertFalse(Files.exists(file));
        assertFalse(shownSince(from).contains("updated live"));
    }

    @Test
    void modfixedRuleKeepsItsNumberAfterARestart() throws Exception {
        // Another rule is created first, so the rewritten one is not the only rule that must keep
        // its number.
        mod("bats sing");
        int n = mod("foxes dig");
        int from = host.chat().size();
        host.command("/ic modfix " + n + " dig deeper");
        await(() -> shownSince(from).contains("updated live"));
        await(() -> listed(n).contains("[on]"));
        String line = listed(n);
        // The host is stopped and relaunched on the same run directory; reassigning the static
        // lets await and listed use the new instance, and the later stop in stop() ends this one.
        host.stop();
        host = HostLauncher.start(run);
        await(() -> listed(n).contains("[on]"));
        // The whole listing line, number, state and title, must be identical after the restart.
        assertEquals(line, listed(n));
    }

    @Test
    void modfixOfARuleWhoseLoadIsPendingLoadsTheNewSource() throws Exception {
        int n = mod("sheep turn pink");
        String id = file(saved("sheep turn pink")).get("id").getAsString();
        await(() -> synced(id).method_10545("on_init"));
        // The old source's on_init value, which the new source must replace.
        String before = synced(id).method_10558("on_init");
        host.command("/ic modoff " + n);
        // Drop the compiled classes, in memory and on disk, as a fresh installation has none: turning the
        // rule on starts a compile.
        JavaPrograms.trustRemote(true);
        JavaPrograms.trustRemote(false);
        // The compile cache is located by the world hash of the saved source, and every directory
        // with that name under config/drasafen-java loses its module-named.jar.
        String hash = JavaPrograms.worldHash(file(saved("sheep turn pink")).get("source").getAsString());
        try (var dirs = Files.walk(config.resolve("drasafen-java"))) {
            for (Path dir : dirs.filter(d -> d.getFileName().toString().equals(hash) && Files.isDirectory(d)).toList())
                Files.delete(dir.resolve("module-named.jar"));
        }
        host.command("/ic modon " + n);
        // A single tick after enabling leaves the compile still pending, so the listing shows
        // [loading].
        host.tick(1);
        assertTrue(listed(n).contains("[loading]"), listed(n));
        // The rule is turned off and rewritten while that compile is pending; the test passes only
        // when it ends [on] with an on_init different from the old value, that is, when the new
        // source was loaded rather than the pending old one.
        host.command("/ic modoff " + n);
        int from = host.chat().size();
        host.command("/ic modfix " + n + " make them purple");
        await(() -> shownSince(from).contains("updated live"));
        await(() -> listed(n).contains("[on]"));
        await(() -> !synced(id).method_10558("on_init").equals(before));
    }
}

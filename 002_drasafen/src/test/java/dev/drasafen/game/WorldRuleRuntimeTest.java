/*
 * Starts a host on a world whose rules folder is filled by hand with three rule files and checks
 * what the runtime does with them: the events rule counts ticks, claims chat and block breaks,
 * changes damage and asks a character; the patch rule raises a game method's return value; the
 * broken rule must be paused when it fails to load. The .patches-active marker written before
 * launch makes the server hold the patch rule off until a test enables it. All tests share one
 * host, and the rules' created values 1, 2 and 3 match the list numbers #1 events, #2 patch and #3
 * broken used throughout.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.runtime.JavaPrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2522;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rule runtime on rules saved in the world, as the server starts them: their events, their hooks into game
 * code, and their pause on failure. The mixins are not applied on this host, so the entity tick and damage hooks
 * are driven through the calls the mixins make.
 */
class WorldRuleRuntimeTest {
    /**
     * Every rule source begins with these imports and an onEvent whose true return claims or
     * cancels the event; each source below adds its body and closes the method and class.
     */
    private static final String HEAD = "import dev.drasafen.runtime.WorldBehavior;\nimport dev.drasafen.runtime.WorldContext;\n\n"
            + "public class Rule implements WorldBehavior {\n    public boolean onEvent(WorldContext c) throws Exception {\n";
    /** Counts ticks and entity ticks, sets damage to 1 or cancels a blow of 100, claims block breaks and "hush" chat,
     *  and asks a character. */
    private static final String EVENTS = HEAD
            + "        if (c.event.equals(\"on_init\")) c.subscribe(\"*\");\n"
            + "        if (c.event.equals(\"on_tick\") || c.event.equals(\"on_entity_tick\"))\n"
            + "            c.state.method_10569(c.event, c.state.method_10550(c.event) + 1);\n"
            + "        if (c.event.equals(\"on_damage\") && c.amount >= 100.0f) return true;\n"
            + "        if (c.event.equals(\"on_damage\")) c.amount = 1.0f;\n"
            + "        if (c.event.equals(\"on_chat\") && c.message.equals(\"ask\")) c.ask(\"a miller\", \"what grows here\", \"crop\");\n"
            + "        if (c.event.equals(\"on_answer\")) c.broadcast(c.action + \" answer: \" + c.data.method_10558(\"text\"));\n"
            + "        return c.event.equals(\"on_block_break\") || c.event.equals(\"on_chat\") && c.message.startsWith(\"hush\");\n"
            + "    }\n}\n";
    /** Adds 4 to the absorption that living entities report, and fails on "boom" chat. */
    private static final String PATCH = HEAD
            + "        if (c.event.equals(\"on_patch\")) c.returnValue = (Float) c.returnValue + 4.0f;\n"
            + "        if (c.event.equals(\"on_chat\") && c.message.equals(\"boom\")) throw new IllegalStateException(\"boom\");\n"
            + "        return false;\n    }\n}\n";

    /** A rule's client part: the time that living entities report as last attacked is its state's bonus. */
    private static final String CLIENT = HEAD
            + "        if (c.event.equals(\"on_patch\")) c.returnValue = c.state.method_10550(\"bonus\");\n"
            + "        return false;\n    }\n}\n";

    private static Host host;
    private static Path rules;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("world-rules");
        // Both properties point at the temp directory before authorWorld and the host launch.
        System.setProperty("fabric.gameDir", run.toString());
        System.setProperty("fabric.configDir", run.resolve("config").toString());
        LoopbackAI.install(run.resolve("config"));
        rules = run.resolve("world/drasafen/rules");
        Files.createDirectories(rules);
        // Rules that /ic mod authored on this installation, and one whose source does not compile here.
        JavaPrograms.authorWorld(EVENTS);
        JavaPrograms.authorWorld(PATCH);
        JavaPrograms.authorWorld(CLIENT);
        // The single hook targets class_1309.method_6067 at return, which the patch rule's
        // on_patch raises by 4 and the safe-start test reads on the player.
        JsonObject hook = new JsonObject();
        hook.addProperty("className", "net.minecraft.class_1309");
        hook.addProperty("method", "method_6067");
        hook.addProperty("at", "return");
        JsonArray hooks = new JsonArray();
        hooks.add(hook);
        // The created values give the list numbers the tests use; the events and broken rules have
        // no hooks.
        save("events", EVENTS, 1, new JsonArray());
        save("patch", PATCH, 2, hooks);
        save("broken", HEAD + "        return nothing;\n    }\n}\n", 3, new JsonArray());
        // The last session ended while a rule patched game code.
        Files.writeString(rules.resolve(".patches-active"), "patched");
        host = HostLauncher.start(run);
    }

    /**
     * Writes a rule file by hand with id, title, request and summary all set to the title and no
     * enabled field; the file is named by id, which saved(id) relies on.
     */
    private static void save(String title, String source, long created, JsonArray hooks) throws Exception {
        JsonObject rule = new JsonObject();
        for (String field : List.of("id", "title", "request", "summary")) rule.addProperty(field, title);
        rule.addProperty("instructions", "");
        rule.addProperty("source", source);
        rule.addProperty("created", created);
        rule.add("hooks", hooks);
        Files.writeString(rules.resolve(title + ".json"), rule.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Same loop as in the mod commands test: check first, then assert the 60 s deadline, tick once
     * and sleep 20 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.tick(1);
        }
    }

    private static JsonObject saved(String id) throws Exception {
        return JsonParser.parseString(Files.readString(rules.resolve(id + ".json"))).getAsJsonObject();
    }

    private static String listed(int n) {
        return host.command("/ic mods").stream().filter(l -> l.startsWith("[chat] #" + n + " ")).findFirst().orElse("");
    }

    /**
     * Searches the whole chat since launch, so notices given at startup, such as the safe-start
     * one, still count.
     */
    private static boolean shown(String text) {
        return host.chat().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void ruleRunsOnTicksAndEntityTicksAndItsStateIsSaved() throws Exception {
        await(() -> listed(1).contains("[on]"));
        class_3222 player = host.player();
        // On the server thread, WorldRules.ticking decides whether the player takes rule entity
        // ticks; only then is one entity tick delivered, so the saved on_entity_tick should be
        // exactly 1.
        assertTrue(host.runOnServer(() -> {
            boolean ticking = WorldRules.ticking(player);
            if (ticking) WorldRules.entityTick(player.method_51469(), player);
            return ticking;
        }));
        // State is saved every 600 ticks.
        host.tick(600 - host.server().method_3780() % 600);
        // The saved state is read back until it holds on_tick above 0 and exactly one
        // on_entity_tick; read or parse errors mean not saved yet.
        await(() -> {
            try {
                var state = class_2522.method_10718(saved("events").get("state").getAsString());
                return state.method_10550("on_tick") > 0 && state.method_10550("on_entity_tick") == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void rulesClaimGameEventsAndChangeDamage() throws Exception {
        await(() -> listed(1).contains("[on]"));
        // "hush now" is claimed by the events rule and never reaches chat, while "hello" is
        // broadcast as usual.
        assertFalse(host.command("hush now").contains("[chat] <Host> hush now"));
        assertTrue(host.command("hello").contains("[chat] <Host> hello"));
        class_3222 player = host.player();
        class_3218 world = player.method_51469();
        // BEFORE returns false, refusing the break, because the events rule claims every block
        // break.
        assertFalse(host.runOnServer(() -> PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player,
                new class_2338(0, 64, 0), class_2246.field_10340.method_9564(), null)));
        // As the damage mixin does: the rules set 5 damage to 1, which is applied once, and cancel a blow of 100.
        class_1588 zombie = new class_1588(class_1299.field_6051, world);
        class_1282 source = new class_1282("generic", null, player);
        // The zombie is spawned and its health read on the server before any damage.
        float health = host.runOnServer(() -> {
            world.method_8649(zombie);
            return zombie.method_6032();
        });
        assertEquals(1.0f, host.runOnServer(() -> WorldRules.damage(zombie, source, 5.0f)));
        // redamage applies the 1.0 returned by damage and reports true, so health falls by exactly
        // 1, not 5.
        assertTrue(host.runOnServer(() -> WorldRules.redamage(zombie, source, 1.0f)));
        assertEquals(health - 1.0f, zombie.method_6032());
        // A blow of 100 makes the rule return true, which damage reports as NaN.
        assertTrue(Float.isNaN(host.runOnServer(() -> WorldRules.damage(zombie, source, 100.0f))));
    }

    @Test
    void ruleAsksACharacterAndHearsTheAnswer() throws Exception {
        await(() -> listed(1).contains("[on]"));
        // "ask" makes the rule ask a miller with the tag crop; the regex requires a word character
        // right after "crop answer: ", so an empty answer text does not pass.
        host.command("ask");
        // The answer comes back as on_answer, tagged and with the character's words.
        await(() -> host.chat().stream().anyMatch(l -> l.matches("\\[chat] crop answer: \\w.*")));
    }

    @Test
    void aRuleWhoseSourceDoesNotLoadIsReportedAndPaused() throws Exception {
        // The pause notice appears once loading fails at on_init; the listing then keeps #3 off
        // with that error, and the file's enabled flag is written false afterwards.
        await(() -> shown("World mod \"broken\" paused ("));
        assertTrue(listed(3).startsWith("[chat] #3 [off] broken: broken (last error: on_init "), listed(3));
        await(() -> {
            try {
                return !saved("broken").get("enabled").getAsBoolean();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void patchingRuleStartsSafelyHooksTheGameAndIsPausedWhenItFails() throws Exception {
        // Safe start: the patching rule waits for an operator, who was told on joining.
        assertTrue(shown("Safe start: world mods that patch game code were paused"));
        assertTrue(listed(2).contains("[off]"));
        class_3222 player = host.player();
        // Baseline absorption before the patch; enabling #2 installs the hook, after which the
        // player reports this plus 4.
        float absorption = player.method_6067();
        host.command("/ic modon 2");
        await(() -> player.method_6067() == absorption + 4.0f);
        // The marker still exists while the patching rule is on.
        assertTrue(Files.exists(rules.resolve(".patches-active")));

        // "boom" makes the patch rule throw from on_chat; the runtime pauses it, quotes the
        // exception and the commands to rewrite or retry it, and absorption drops back to the
        // baseline because the hook no longer adds 4.
        host.command("boom");
        await(() -> shown("World mod \"patch\" paused (IllegalStateException: boom). /ic modfix 2 <change> rewrites it, /ic modon 2 retries."));
        assertEquals(absorption, player.method_6067());
        assertTrue(listed(2).contains("[off]") && listed(2).contains("(last error: on_chat IllegalStateException: boom)"));
    }

    @Test
    void clientRunsTheHooksAndStateItIsSent() throws Exception {
        // What the server sends a player who is not the host, for a rule with client hooks.
        JsonObject hook = new JsonObject();
        hook.addProperty("className", "net.minecraft.class_1309");
        hook.addProperty("method", "method_6117");
        hook.addProperty("at", "return");
        JsonArray hooks = new JsonArray();
        hooks.add(hook);
        // Only id, title, hooks and source are sent, as a rule_hooks payload.
        JsonObject rule = new JsonObject();
        rule.addProperty("id", "client-rule");
        rule.addProperty("title", "client rule");
        rule.add("hooks", hooks);
        rule.addProperty("source", CLIENT);
        class_3222 player = host.player();
        // Baseline value, which must come back once the rule is removed.
        int attacked = player.method_6117();
        // The packets are sent on the server thread; the player's side runs CLIENT on the hook, so
        // method_6117 reports 5, then 7 after a new state with no new hooks sent.
        host.runOnServer(() -> {
            Network.send(player, "rule_hooks", rule.toString());
            Network.send(player, "rule_state", "{\"id\":\"client-rule\",\"state\":\"{bonus:5}\"}");
            return null;
        });
        await(() -> player.method_6117() == 5);
        host.runOnServer(() -> {
            Network.send(player, "rule_state", "{\"id\":\"client-rule\",\"state\":\"{bonus:7}\"}");
            return null;
        });
        await(() -> player.method_6117() == 7);
        host.runOnServer(() -> {
            // Removing by id unhooks the method and restores the original value.
            Network.send(player, "rule_remove", "client-rule");
            return null;
        });
        await(() -> player.method_6117() == attacked);
    }
}

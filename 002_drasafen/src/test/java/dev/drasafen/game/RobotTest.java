/*
 * Drives robot creations through one host with LoopbackAI. A creation is imagined, given a variant
 * with chosen traits or program, reloaded with a counting script and warmed. Robots are then
 * placed from the held item by place. Entities are found by searching 8 blocks around the player,
 * and place returns the robot that was not there before, so a refused placement surfaces as
 * NoSuchElementException. The first test takes one robot through riding, controls, save and load,
 * pickup, death loot and trait behavior. The second checks that a budget stop clears goals and
 * that on_init restores them.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import host.Host;
import host.HostLauncher;
import host.ai.LoopbackAI;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1838;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A scripted robot placed from its item, ridden and driven, picked up and looted (job 44), and its script body (45). */
class RobotTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path run = Files.createTempDirectory("robot");
        LoopbackAI.install(run.resolve("config"));
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static class_3218 world() {
        return host.server().method_30002();
    }

    private static <T extends class_1297> List<T> around(Class<T> type) {
        // The box around the player's block is widened by 8, and every entity of the type is kept.
        return host.runOnServer(() -> world().method_8390(type, new class_238(host.player().method_24515()).method_1014(8), e -> true));
    }

    private static RobotEntity place() {
        // The target is two blocks along x and one below the player, and the held item is used
        // against that block.
        class_2338 below = host.runOnServer(() -> host.player().method_24515().method_10069(2, -1, 0));
        List<RobotEntity> before = around(RobotEntity.class);
        host.runOnServer(() -> host.player().method_6047().method_7909().method_7884(new class_1838(host.player(), class_1268.field_5808,
                new class_3965(class_243.method_24953(below), class_2350.field_11036, below, false))));
        // Only a robot absent from the earlier search counts; none new means orElseThrow.
        return around(RobotEntity.class).stream().filter(robot -> !before.contains(robot)).findFirst().orElseThrow();
    }

    @Test
    void robotFromItsItemIsDrivenPickedUpLootedAndActsOnItsTraits() throws Exception {
        int slot = Creations.imagine(host, "helper robot");
        Discovery imagined = host.runOnServer(() -> Stacks.definition(host.player().method_6047()));
        // The traits set loot mode self, owner pickup and no drops, which the pickup and death
        // checks rely on later.
        Creations.give(host, slot, Creations.variant(imagined, "traits",
                "{\"mob\":{\"lootMode\":\"self\",\"ownerPickup\":true,\"drops\":[]}}"));
        // When the player is not riding, on_interact creates a body 2 above the origin and mounts
        // the player. While the player is riding, on_tick drives at four times the forward input.
        Creations.reload(host, Creations.counting("on_interact", """
                if ("on_interact".equals(c.event) && !c.riding()) {
                    c.createBody(c.origin.method_1031(0, 2, 0), new net.minecraft.class_243(0, 0, 0));
                    c.player.method_5804(c.mob);
                }
                if ("on_tick".equals(c.event) && c.riding()) c.drive(c.forward() * 4, 0);"""));
        Creations.warm(host);

        // Inside stone it does not fit: a survival player's robot is refused before anything is taken.
        class_2338 stone = host.runOnServer(() -> host.player().method_24515().method_10069(2, 0, 0));
        host.runOnServer(() -> {
            host.player().method_7336(class_1934.method_8378("survival", null));
            return world().method_8652(stone, class_2246.field_10340.method_9564(), 3);
        });
        assertThrows(NoSuchElementException.class, RobotTest::place);
        assertEquals(1, host.runOnServer(() -> host.player().method_6047().method_7947()));
        host.runOnServer(() -> {
            // Back to creative and the stone removed, so the next place succeeds.
            host.player().method_7336(class_1934.method_8378("creative", null));
            return world().method_8650(stone, false);
        });

        RobotEntity robot = place();
        host.tick(5);
        // At least 4 on_tick counts in 5 ticks; the message shows the state on failure.
        assertTrue(robot.scriptState.method_10550("on_tick") >= 4, robot.scriptState.toString());
        // A cold first event may overrun its budget; that pause is not kept, so the player tries again.
        for (int i = 0; i < 10 && host.player().method_5854() != robot; i++)
            host.runOnServer(() -> robot.method_5992(host.player(), class_1268.field_5808));
        assertSame(robot, host.player().method_5854());
        ScriptBodyEntity body = around(ScriptBodyEntity.class).getFirst();

        // The rider's controls, clamped to [-1, 1]; input that is not finite is dropped whole.
        ClientPlayNetworking.send(new Network.Controls(3.5f, -2f, true, false, false));
        host.tick(1);
        assertEquals(List.of(1f, -1f), List.of(robot.inputForward, robot.inputStrafe));
        // NaN forward drops the whole packet, so the finite 0.5 strafe is not applied and the
        // inputs stay 1 and -1.
        ClientPlayNetworking.send(new Network.Controls(Float.NaN, 0.5f, false, false, false));
        host.tick(1);
        assertEquals(List.of(1f, -1f), List.of(robot.inputForward, robot.inputStrafe));
        class_243 from = robot.method_19538();
        host.tick(10);
        // Ten ticks at full forward must move the robot by more than 1 as measured by method_1025.
        assertTrue(robot.method_19538().method_1025(from) > 1, "driven from " + from + " to " + robot.method_19538());

        // The body ran its own events and saves and loads through its own data, as does the robot.
        assertTrue(body.scriptState.method_10550("on_body_tick") > 0, body.scriptState.toString());
        ScriptBodyEntity copy = host.runOnServer(() -> {
            // The body is saved, loaded into a fresh entity and saved again. A fresh body that
            // never loaded data is also saved, which must not throw.
            class_2487 saved = new class_2487();
            body.method_5652(saved);
            ScriptBodyEntity loaded = DrasaFen.SCRIPT_BODY.method_5883(world());
            loaded.method_5749(saved);
            loaded.method_5652(new class_2487());
            class_2487 empty = new class_2487();
            DrasaFen.SCRIPT_BODY.method_5883(world()).method_5652(empty);
            return loaded;
        });
        assertEquals(robot.discovery().id(), copy.discovery().id());
        RobotEntity restored = host.runOnServer(() -> {
            class_2487 saved = new class_2487();
            robot.method_5652(saved);
            RobotEntity loaded = (RobotEntity) DrasaFen.ROBOT.method_5883(world());
            loaded.method_5749(saved);
            return loaded;
        });
        assertEquals(robot.scriptState, restored.scriptState);
        // Ownership survives the round trip along with the script state.
        assertTrue(restored.ownedBy(host.player()));

        // The owner sneaks and picks it up with an empty hand.
        var sneaking = class_1297.class.getDeclaredField("sneaking");
        sneaking.setAccessible(true);
        host.runOnServer(() -> {
            host.player().method_5848();
            // The robot's slot is emptied so the owner's hand is empty for the pickup.
            host.player().method_31548().method_5447(slot, net.minecraft.class_1799.field_8037);
            sneaking.set(host.player(), true);
            return robot.method_5992(host.player(), class_1268.field_5808);
        });
        sneaking.set(host.player(), false);
        // The robot is removed, and the held stack now defines the same creation.
        assertTrue(robot.method_31481());
        assertEquals(robot.discovery().id(), host.runOnServer(() -> Stacks.definition(host.player().method_6047()).id()));

        // Killed, it drops itself (loot mode "self").
        RobotEntity again = place();
        // 1000 damage from the player kills it.
        host.runOnServer(() -> again.method_5643(world().method_48963().method_48802(host.player()), 1000));
        assertTrue(again.method_29504());
        // Item entities whose stack has no definition are mapped to null instead of calling id on
        // null.
        assertNotNull(around(class_1542.class).stream().filter(drop -> robot.discovery().id().equals(
                Stacks.definition(drop.method_6983()) == null ? null : Stacks.definition(drop.method_6983()).id())).findFirst().orElse(null));
        assertNotEquals(0, again.scriptState.method_10550("on_death"));

        // Without a program its traits act: it heals its owner and gathers drops.
        Creations.give(host, slot, Creations.variant(imagined, "program", "null", "tags", "[\"heal\",\"gather\"]"));
        RobotEntity helper = place();
        host.runOnServer(() -> {
            // The player's health is set to 10 and a stack is dropped at the helper. After 25
            // ticks, the health must be above 10 and the item must be in one of the first 9
            // inventory slots.
            host.player().method_6033(10);
            return world().method_8649(new class_1542(world(), helper.method_23317(), helper.method_23318(), helper.method_23321(),
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8279)));
        });
        host.tick(25);
        assertTrue(host.player().method_6032() > 10);
        assertTrue(host.runOnServer(() -> java.util.stream.IntStream.range(0, 9).anyMatch(i ->
                helper.inventory().method_5438(i).method_7909() == net.minecraft.class_1802.field_8279)));
    }

    @Test
    void robotPausedOverItsBudgetGetsItsInitGoalsBackWhenItResumes() throws Exception {
        Creations.imagine(host, "guard robot");
        // on_init adds one goal, and on_damage loops a million state writes to exceed the tick
        // budget.
        Creations.reload(host, Creations.counting("", """
                if ("on_init".equals(c.event)) c.goals().method_6277(1, new net.minecraft.class_1352() {});
                if ("on_damage".equals(c.event)) for (int i = 0; i < 1_000_000; i++) c.state.method_10569("spent", i);"""));
        Creations.warm(host);
        RobotEntity robot = place();
        host.tick(2);
        assertEquals(1, robot.behaviorGoals().method_35115().size());
        // The long on_damage overruns its budget: the robot is stopped and its goals cleared.
        host.runOnServer(() -> robot.method_5643(world().method_48963().method_48802(host.player()), 1));
        // The stop records its cause in _ic_error, which names the tick budget.
        assertTrue(robot.scriptState.method_10558("_ic_error").contains("tick budget"), robot.scriptState.toString());
        assertTrue(robot.behaviorGoals().method_35115().isEmpty());
        // The next event resumes it and its on_init sets its goal up again.
        host.tick(2);
        // The resumed robot reran on_init, which added its one goal again.
        assertEquals(1, robot.behaviorGoals().method_35115().size());
    }
}

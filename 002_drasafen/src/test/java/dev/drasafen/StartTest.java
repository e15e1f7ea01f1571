/*
 * Boots one host for the whole class and checks what the two entrypoints left behind: ids present
 * under several class_7923 fields, the key bindings and the renderer factories, then that the
 * first /ic commands answer with the expected chat text. All tests share that host, so each
 * depends on nothing else having run in its directory.
 */
package dev.drasafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.game.DreamBody;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import host.Host;
import host.HostLauncher;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 2's start in the host launcher: both entrypoints, then the first commands typed as the player. */
class StartTest {
    @TempDir
    static Path run;
    static Host host;

    @BeforeAll
    static void start() {
        host = HostLauncher.start(run);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void mainEntrypointRegistersBlocksItemsEntitiesGroupAndCommands() {
        // The block id is the assertion message, so a failure names the missing id.
        for (String block : List.of("crafter", "astral_crafter", "heart", "discovery_block"))
            assertTrue(class_7923.field_41175.method_10250(DrasaFen.id(block)), block);
        Stream.of("discovery_material", "discovery_food", "discovery_weapon", "discovery_tool", "discovery_block",
                "discovery_robot", "discovery_consumable", "discovery_device", "discovery_bow", "discovery_crossbow",
                "discovery_arrow", "discovery_armor_head", "discovery_armor_chest", "discovery_armor_legs",
                "discovery_armor_feet", "wish_shard", "wish_crystal", "wish_heart", "journal", "crafter")
            .forEach(item -> assertTrue(class_7923.field_41178.method_10250(DrasaFen.id(item)), item));
        for (String entity : List.of("robot", "script_body", "dream_body"))
            assertTrue(class_7923.field_41177.method_10250(DrasaFen.id(entity)), entity);
        assertTrue(class_7923.field_41181.method_10250(DrasaFen.id("crafter")));
        assertTrue(class_7923.field_41181.method_10250(DrasaFen.id("discovery")));
        assertTrue(class_7923.field_44687.method_10250(DrasaFen.id("discoveries")));
    }

    @Test
    void clientEntrypointRegistersKeysAndRenderers() {
        // assertEquals on the list pins both the set and the order of key names, so an added or
        // reordered binding fails.
        assertEquals(List.of("key.drasafen.primary", "key.drasafen.secondary"),
            KeyBindingHelper.KEY_BINDINGS.stream().map(key -> key.name()).toList());
        // containsAll tolerates further renderer factories beyond these three.
        assertTrue(EntityRendererRegistry.FACTORIES.keySet().containsAll(
            List.of(DrasaFen.ROBOT, DrasaFen.SCRIPT_BODY, DreamBody.TYPE)));
        assertTrue(BlockEntityRendererRegistry.FACTORIES.containsKey(DrasaFen.DISCOVERY_BE));
    }

    @Test
    void firstCommandsAnswerInChat() {
        // The fresh run directory means no world mods yet, and the harness is off because this
        // class never starts it.
        assertTrue(String.join("\n", host.command("/ic mods")).contains("No world mods"));
        assertTrue(String.join("\n", host.command("/ic wishes show")).contains("Wish drops"));
        assertTrue(String.join("\n", host.command("/ic mcp status")).contains("OFF"));
    }
}

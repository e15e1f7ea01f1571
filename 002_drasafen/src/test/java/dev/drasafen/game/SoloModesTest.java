/*
 * Covers how a world mode chosen at creation reaches the first server start. SoloModes.init
 * registers the start handling once for the class. writeNewWorld then saves the choice beside the
 * world before the host starts, and the start builds the SkyBlock island and marks the choice as
 * initialized. A second start on the same folder must not build again. Standard mode writes
 * nothing, and a folder that already holds level.dat is refused with IOException.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.core.Discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import host.Host;
import host.HostLauncher;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2897;
import net.minecraft.class_2960;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_5455;
import net.minecraft.class_7723;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mode picked on the create-world screen, as the new world's first start reads it. */
class SoloModesTest {
    /**
     * An instance field, so each test gets its own fresh folder.
     */
    @TempDir
    Path run;

    @BeforeAll
    static void listenForServerStarts() {
        // What the mod's main entrypoint does.
        SoloModes.init();
    }

    @Test
    void skyblockChosenForANewWorldIsBuiltOnItsFirstStartOnly() throws Exception {
        Path world = run.resolve("world");
        // The create-world screen bakes these dimensions: an Overworld of one air layer.
        class_7723 dimensions = SoloModes.skyblockDimensions(class_5455.INSTANCE, new class_7723(Map.of()));
        class_2897 overworld = (class_2897) dimensions.dimensions().get(class_2960.method_60655("minecraft", "overworld"));
        // Every layer of the baked Overworld must be air.
        assertTrue(overworld.method_28545().method_14312().stream().allMatch(class_2680::method_26215));

        // The choice is saved before the first start, because that start is what reads it.
        SoloModes.writeNewWorld(new class_32.class_5143(world), SoloModes.Mode.SKYBLOCK);
        Host host = HostLauncher.start(run);
        try {
            class_3218 level = host.server().method_30002();
            // The island puts a block at 0, 64, 0, and a chest at 2, 65, 0 whose first slot is
            // filled.
            assertEquals(class_2246.field_10219, level.method_8320(new class_2338(0, 64, 0)).method_26204());
            assertTrue(level.method_8321(new class_2338(2, 65, 0)) instanceof class_2595 chest
                    && !chest.method_5438(0).method_7960());
        } finally {
            host.stop();
        }
        assertEquals("on", com.google.gson.JsonParser.parseString(Files.readString(world.resolve("drasafen/skyblock.json")))
                .getAsJsonObject().get("mode").getAsString());
        // The saved choice is now marked as initialized, which is why the next start leaves the
        // world alone.
        assertTrue(Discovery.JSON.fromJson(Files.readString(SoloModes.file(world)), SoloModes.Choice.class).initialized());

        Host again = HostLauncher.start(run);
        try {
            // On the second start the spawn block is air: no island is built again.
            assertTrue(again.server().method_30002().method_8320(new class_2338(0, 64, 0)).method_26215());
        } finally {
            again.stop();
        }
    }

    @Test
    void standardWritesNothingAndASavedWorldTakesNoMode() throws Exception {
        Path world = run.resolve("world");
        class_32.class_5143 session = new class_32.class_5143(world);
        SoloModes.writeNewWorld(session, SoloModes.Mode.STANDARD);
        assertFalse(Files.exists(SoloModes.file(world)));

        // A world folder with a level.dat counts as already made, so CAPTIVE is refused and no
        // choice file is written.
        Files.createDirectories(world);
        Files.writeString(world.resolve("level.dat"), "");
        assertThrows(IOException.class, () -> SoloModes.writeNewWorld(session, SoloModes.Mode.CAPTIVE));
        assertFalse(Files.exists(SoloModes.file(world)));
    }
}

/*
 * Records a world mode when a new world is created and applies it once, on the first server start.
 * writeNewWorld saves a Choice with initialized false to drasafen/solo-mode.json, writing nothing
 * for STANDARD. prepare, registered by init for server start, reads it, writes the mode's own
 * state file, builds the Skyblock island when needed, and rewrites the choice with initialized
 * true so later starts skip it. skyblockDimensions supplies the air-only flat generator that
 * prepare's Skyblock check requires.
 */
package dev.drasafen.game;

import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2595;
import net.minecraft.class_2897;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_3229;
import net.minecraft.class_3232;
import net.minecraft.class_5218;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7723;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Local world modes: an optional challenge plus optional Skyblock. */
public final class SoloModes {
    public enum Mode {
        STANDARD("None", "Keep normal terrain and survival without an extra challenge."),
        CAPTIVE("Captive", "Start inside a 5 x 5 border. Each shared advancement widens it. One boss each night."),
        SKYBLOCK("Skyblock", "Start on a small island in an empty Overworld. Catch wishing stars and survive Void Tides. Replaces the selected terrain."),
        NIGHTLY_BOSSES("Nightly Bosses", "Keep the selected terrain and face one boss each night.");

        public final String label, description;
        Mode(String label, String description) { this.label = label; this.description = description; }

        public String tooltip() {
            return "Wishes and item combinations work in every world. " + description;
        }

        /**
         * Cycles in declaration order and wraps: NIGHTLY_BOSSES.next() is STANDARD.
         */
        public Mode next() { return values()[(ordinal() + 1) % values().length]; }
    }

    /**
     * initialized records whether prepare has already applied the mode.
     */
    public record Choice(Mode mode, boolean initialized) {
        public Choice { Objects.requireNonNull(mode); }
    }

    /**
     * Resolved under the given world directory; prepare reads the same path.
     */
    public static Path file(Path world) { return world.resolve("drasafen/solo-mode.json"); }

    /**
     * Throws when session.method_54547() is true. STANDARD writes no file, so prepare later finds
     * nothing and returns.
     */
    public static void writeNewWorld(class_32.class_5143 session, Mode mode) throws IOException {
        if (session.method_54547()) throw new IOException("Imagine modes can only be selected for a new world");
        if (mode != Mode.STANDARD)
            Catalog.atomicWrite(file(session.method_27010(class_5218.field_24188)),
                Discovery.JSON.toJson(new Choice(mode, false)));
    }

    /**
     * Replaces the dimension options with a flat generator using the field_9451 biome and an empty
     * structure-set list; prepare accepts Skyblock only on such a generator whose layers are all
     * air.
     */
    public static class_7723 skyblockDimensions(class_5455 registries, class_7723 dimensions) {
        // Flat generator with a single air layer.
        class_3232 flat = new class_3232(Optional.of(class_6885.method_40246(new class_6880[0])),
            registries.method_46762(class_7924.field_41236).method_46747(class_1972.field_9451), List.of());
        flat.method_14327().add(new class_3229(1, class_2246.field_10124));
        flat.method_14330();
        return dimensions.method_45522(registries, new class_2897(flat));
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(SoloModes::prepare);
    }

    /**
     * Any failure, such as bad JSON or terrain in a Skyblock world, becomes IllegalStateException;
     * the choice is then not marked initialized, so the next start tries again.
     */
    static void prepare(MinecraftServer server) {
        Path world = server.method_27050(class_5218.field_24188), path = file(world);
        if (!Files.isRegularFile(path)) return;
        try {
            Choice choice = Discovery.JSON.fromJson(Files.readString(path), Choice.class);
            // A null parse or an already initialized choice returns, which makes setup run once.
            if (choice == null || choice.initialized()) return;
            Path state = world.resolve("drasafen");
            switch (choice.mode()) {
                case CAPTIVE -> {
                    Captive.State value = new Captive.State(); value.enabled = true; value.prepareSpawn = true;
                    Catalog.atomicWrite(state.resolve("captive.json"), Discovery.JSON.toJson(value));
                }
                case SKYBLOCK -> {
                    // Requires a flat class_2897 generator whose non-null layer states all pass
                    // method_26215; otherwise it throws before any block is placed.
                    if (!(server.method_30002().method_14178().method_12129() instanceof class_2897 flat)
                            || flat.method_28545().method_14312().stream().anyMatch(block -> block != null && !block.method_26215()))
                        throw new IOException("Skyblock requires an empty Overworld; existing terrain was not changed");
                    island(server);
                    Catalog.atomicWrite(state.resolve("skyblock.json"), "{\"mode\":\"on\"}");
                }
                // Nightly bosses reuse skyblock.json with mode "night" and place no island.
                case NIGHTLY_BOSSES -> Catalog.atomicWrite(state.resolve("skyblock.json"), "{\"mode\":\"night\"}");
                // STANDARD does nothing here but is still marked initialized below.
                default -> {}
            }
            // Written last, only after the mode's files and blocks are in place.
            Catalog.atomicWrite(path, Discovery.JSON.toJson(new Choice(choice.mode(), true)));
        } catch (Exception failure) {
            throw new IllegalStateException("Could not initialize this world's Imagine mode", failure);
        }
    }

    /**
     * Builds around y = 64: a 7×7 platform over x and z from −3 to 3, three layers deep (y 62–64,
     * the top layer a different block); a 3×3 block at x, z −3..−1 on y 68–69 with field_11200
     * true; a column at (−2, −2); and a chest at (2, 65, 0).
     */
    private static void island(MinecraftServer server) {
        class_3218 world = server.method_30002();
        int y = 64;
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) for (int h = -2; h <= 0; h++)
            world.method_8652(new class_2338(x, y + h, z), (h == 0 ? class_2246.field_10219 : class_2246.field_10566).method_9564(), 3);
        for (int x = -3; x <= -1; x++) for (int z = -3; z <= -1; z++) for (int h = 4; h <= 5; h++)
            world.method_8652(new class_2338(x, y + h, z), class_2246.field_10503.method_9564().method_11657(class_2397.field_11200, true), 3);
        // The column spans y 65–68, so its top overwrites the 3×3 block already placed at (−2, 68,
        // −2).
        for (int h = 1; h <= 4; h++) world.method_8652(new class_2338(-2, y + h, -2), class_2246.field_10431.method_9564(), 3);
        class_2338 chest = new class_2338(2, y + 1, 0);
        world.method_8652(chest, class_2246.field_10034.method_9564(), 3);
        // Slots 0–4 are filled only when the placed block has a class_2595, and method_5431 runs
        // after the inserts.
        if (world.method_8321(chest) instanceof class_2595 box) {
            box.method_5447(0, new class_1799(class_1802.field_8187));
            box.method_5447(1, new class_1799(class_1802.field_8426, 2));
            box.method_5447(2, new class_1799(class_1802.field_17535, 2));
            box.method_5447(3, new class_1799(class_1802.field_8279, 8));
            box.method_5447(4, new class_1799(class_1802.field_8317, 4));
            box.method_5431();
        }
        // Uses (0, 65, 0), the block just above the platform's centre, with angle 0.
        world.method_8554(new class_2338(0, y + 1, 0), 0.0F);
        // Sets game rule field_19403 to 0.
        world.method_8450().method_20746(class_1928.field_19403).method_35236(0, server);
    }

    private SoloModes() {}
}

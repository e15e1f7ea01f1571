/*
 * Places a fixed room of blocks around an origin in the dream dimension and reports where its
 * landmarks are. layout computes the landmark positions without any world access. build calls
 * layout and checks the world, the thread and the build limits, then loads the covering chunks. It
 * then lays foundation, floor, walls, walkways, lounges, parkour pads, rune pads and a marker in
 * that order, so later placements overwrite earlier ones. contains tests a point against the same
 * extent constants, so changing them moves the walls and the test together.
 */
package dev.drasafen.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/** Deterministic blockout for a private dream arena. */
public final class DreamCourse {
    public static final class_5321<class_1937> WORLD = class_5321.method_29179(
            class_7924.field_41223, class_2960.method_60655("drasafen", "dream"));
    /**
     * Inclusive offsets from the origin: x covers 53 columns and z covers 29 rows, the outer ring
     * becomes wall, and contains counts only the cells inside it.
     */
    private static final int MIN_X = -13, MAX_X = 39, MIN_Z = -14, MAX_Z = 14;
    /**
     * Walls fill offsets FLOOR_Y+1 through WALL_TOP_Y, which is -6 to 4, eleven blocks, and the
     * foundation sits one layer under the floor.
     */
    private static final int FOUNDATION_Y = -8, FLOOR_Y = -7, WALL_TOP_Y = 4;
    /**
     * Floor offset of each parkour pad; the array length fixes how many checkpoints layout
     * creates.
     */
    private static final int[] PLATFORM_FLOORS = {-1, 0, 0, 1, 1, 0, 0, -1};

    /** Absolute landmarks; every position is immutable. */
    public record Arena(class_2338 origin, List<class_2338> parkourCheckpoints,
            List<class_2338> runePads, class_2338 center, class_2338 exit) {
        public Arena {
            // Every position goes through method_10062, and each list is rebuilt with toList so it
            // cannot be modified; a null list throws from stream().
            origin = Objects.requireNonNull(origin).method_10062();
            parkourCheckpoints = parkourCheckpoints.stream().map(class_2338::method_10062).toList();
            runePads = runePads.stream().map(class_2338::method_10062).toList();
            center = Objects.requireNonNull(center).method_10062();
            exit = Objects.requireNonNull(exit).method_10062();
        }
    }

    private DreamCourse() {}

    /** Pure geometry; does not touch any world. The seed does not affect the layout. */
    public static Arena layout(class_2338 rawOrigin, long ignoredSeed) {
        class_2338 origin = Objects.requireNonNull(rawOrigin).method_10062();
        List<class_2338> checkpoints = new ArrayList<>(8);
        for (int i = 0; i < PLATFORM_FLOORS.length; i++) {
            // Pads step 3 blocks east and the feet stand one above the pad's floor offset, so i =
            // 3 gives offset (14, 2, 0).
            checkpoints.add(origin.method_10069(5 + i * 3, PLATFORM_FLOORS[i] + 1, 0));
        }
        // The rune pads sit on the corners of an 8-by-8 square west of the origin, at origin
        // height.
        List<class_2338> runes = List.of(origin.method_10069(-8, 0, -8), origin.method_10069(0, 0, -8),
                origin.method_10069(-8, 0, 8), origin.method_10069(0, 0, 8));
        return new Arena(origin, checkpoints, runes, origin, origin.method_10069(32, 0, 1));
    }

    /** Builds the bounded room after loading its chunks; the seed shuffles the rune pad colours. */
    public static Arena build(class_3218 world, class_2338 origin, long seed) {
        Objects.requireNonNull(world);
        // These checks all throw before any chunk is loaded or any block is placed.
        if (!WORLD.equals(world.method_27983())) throw new IllegalArgumentException(
                "Dream courses may only be built in drasafen:dream");
        if (!world.method_8503().method_18854()) throw new IllegalStateException(
                "Dream courses must be built on the server thread");
        Arena arena = layout(origin, seed);
        class_2338 base = arena.origin();
        // For the axis-aligned room, checking the lowest corner and the opposite highest corner
        // covers the whole box.
        if (!world.method_24794(base.method_10069(MIN_X, FOUNDATION_Y, MIN_Z))
                || !world.method_24794(base.method_10069(MAX_X, WALL_TOP_Y, MAX_Z)))
            throw new IllegalArgumentException("Dream course outside world build limits");
        // floorDiv keeps negative coordinates in the right chunk; an origin at x = 0, z = 0 loads
        // chunk x -1 to 2 and chunk z -1 to 0, eight chunks.
        for (int cx = Math.floorDiv(base.method_10263() + MIN_X, 16);
             cx <= Math.floorDiv(base.method_10263() + MAX_X, 16); ++cx) {
            for (int cz = Math.floorDiv(base.method_10260() + MIN_Z, 16);
                 cz <= Math.floorDiv(base.method_10260() + MAX_Z, 16); ++cz) world.method_8497(cx, cz);
        }
        for (int x = MIN_X; x <= MAX_X; ++x) for (int z = MIN_Z; z <= MAX_Z; ++z) {
            put(world, base.method_10069(x, FOUNDATION_Y, z), class_2246.field_9987);
            // Stripes: a cell where x + z is a multiple of 11 takes the first block, otherwise one
            // where x - z is a multiple of 5 takes the second, so (6, 1) takes the second.
            class_2248 floor = Math.floorMod(x + z, 11) == 0 ? class_2246.field_10174
                    : Math.floorMod(x - z, 5) == 0 ? class_2246.field_27159 : class_2246.field_9978;
            put(world, base.method_10069(x, FLOOR_Y, z), floor);
            // Only the outer ring gets wall columns, and their top block alternates on x + z
            // modulo 5.
            if (x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z) {
                for (int y = FLOOR_Y + 1; y <= WALL_TOP_Y; ++y) put(world, base.method_10069(x, y, z),
                        y == WALL_TOP_Y ? Math.floorMod(x + z, 5) == 0
                                ? class_2246.field_10174 : class_2246.field_27159 : class_2246.field_10271);
            }
        }
        // Walkways linking the rune pads and the centre.
        rectangle(world, base, -9, -7, -8, 8, -1, class_2246.field_23868);
        rectangle(world, base, -1, 1, -8, 8, -1, class_2246.field_23868);
        rectangle(world, base, -8, 0, -9, -7, -1, class_2246.field_23868);
        rectangle(world, base, -8, 0, 7, 9, -1, class_2246.field_23868);
        // The lounges are placed after the walkways, so their 7-by-7 pads replace the walkway
        // cells they overlap.
        lounge(world, arena.center(), class_2246.field_9978);
        lounge(world, arena.exit(), class_2246.field_27159);
        for (int i = 0; i < arena.parkourCheckpoints().size(); ++i) {
            class_2338 feet = arena.parkourCheckpoints().get(i);
            // Pads alternate between two tiles by index parity; each pad is 2 by 2, which leaves a
            // one-block gap at the 3-block spacing.
            class_2248 tile = (i & 1) == 0 ? class_2246.field_27159 : class_2246.field_23868;
            for (int dx = 0; dx < 2; ++dx) for (int dz = 0; dz < 2; ++dz)
                put(world, feet.method_10069(dx, -1, dz), tile);
        }
        List<class_2248> colors = new ArrayList<>(List.of(class_2246.field_10308, class_2246.field_10206,
                class_2246.field_10421, class_2246.field_10210));
        // Random seeded this way gives the same colour order for the same seed, and rune pad i
        // takes colour i.
        Collections.shuffle(colors, new Random(seed));
        for (int i = 0; i < arena.runePads().size(); ++i) {
            class_2338 feet = arena.runePads().get(i);
            for (int dx = -1; dx <= 1; ++dx) for (int dz = -1; dz <= 1; ++dz)
                put(world, feet.method_10069(dx, -1, dz), colors.get(i));
        }
        put(world, arena.center().method_10069(-2, -1, 0), class_2246.field_10174);
        return arena;
    }

    /** True when the position lies inside the room volume. */
    public static boolean contains(Arena arena, class_243 position) {
        // Null arguments and NaN or infinite coordinates return false instead of throwing.
        if (arena == null || position == null || !Double.isFinite(position.field_1352)
                || !Double.isFinite(position.field_1351) || !Double.isFinite(position.field_1350)) return false;
        class_2338 base = arena.origin();
        // The wall ring is excluded: with origin x = 0, x must lie in [-12, 39), and y runs from
        // one above the floor to four above the wall top.
        return position.field_1352 >= base.method_10263() + MIN_X + 1.0D
                && position.field_1352 < base.method_10263() + MAX_X
                && position.field_1350 >= base.method_10260() + MIN_Z + 1.0D
                && position.field_1350 < base.method_10260() + MAX_Z
                && position.field_1351 >= base.method_10264() + FLOOR_Y + 1.0D
                && position.field_1351 < base.method_10264() + WALL_TOP_Y + 4.0D;
    }

    private static void lounge(class_3218 world, class_2338 feet, class_2248 tile) {
        for (int dx = -3; dx <= 3; ++dx) for (int dz = -3; dz <= 3; ++dz) {
            // The four corner cells of the square take a different block.
            class_2248 selected = Math.abs(dx) == 3 && Math.abs(dz) == 3 ? class_2246.field_10174 : tile;
            put(world, feet.method_10069(dx, -1, dz), selected);
        }
    }

    private static void rectangle(class_3218 world, class_2338 base, int x0, int x1, int z0,
                                  int z1, int y, class_2248 block) {
        for (int x = x0; x <= x1; ++x) for (int z = z0; z <= z1; ++z)
            put(world, base.method_10069(x, y, z), block);
    }

    private static void put(class_3218 world, class_2338 pos, class_2248 block) {
        // Flag 2: notify clients without neighbour updates.
        world.method_8652(pos, block.method_9564(), 2);
    }
}

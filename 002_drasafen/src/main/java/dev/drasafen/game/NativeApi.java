/*
 * Gathers the game calls used by the other classes into static helpers: sending a message,
 * encoding and decoding a stack as an NBT compound with registry ops, an armor check, and fixed
 * lists of inventory and equipment slots.
 */
package dev.drasafen.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_7225;

/**
 * Small mapping surface kept as one seam.
 */
public final class NativeApi {
    private NativeApi() {}

    public static void message(class_1657 player, class_2561 text, boolean overlay) {
        player.method_7353(text, overlay);
    }

    /**
     * getOrThrow turns a failed encode into an exception, so callers get a compound or nothing.
     */
    public static class_2487 saveStack(class_1799 stack, class_7225.class_7874 registries) {
        return (class_2487) class_1799.field_24671.encodeStart(
                        registries.method_57093(class_2509.field_11560), stack)
                .getOrThrow();
    }

    public static Optional<class_1799> parseStack(class_7225.class_7874 registries,
            class_2487 nbt) {
        // result() turns a failed parse into an empty Optional instead of throwing.
        return class_1799.field_24671.parse(registries.method_57093(class_2509.field_11560), nbt).result();
    }

    public static boolean isArmor(class_1799 stack) {
        return stack.method_7909() instanceof class_1738;
    }

    public static List<class_1799> inventoryMain(class_1657 player) {
        List<class_1799> result = new ArrayList<>();
        // Indexes 0 to 35 are read, giving exactly 36 stacks.
        for (int index = 0; index < 36; index++) {
            result.add(player.method_31548().method_5438(index));
        }
        return result;
    }

    public static List<class_1799> inventoryArmor(class_1657 player) {
        // The list holds exactly these four equipment slots, in this order, and comes from toList,
        // so it cannot be modified.
        return Stream.of(class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
                class_1304.field_6166).map(player::method_6118).toList();
    }
}

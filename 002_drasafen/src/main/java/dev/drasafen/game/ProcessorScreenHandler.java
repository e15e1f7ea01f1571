/*
 * Builds the menu for a two-slot processor: a host input slot and output slot, then 27 main and 9
 * hotbar player slots, plus two synced integers for progress and total ticks read live from a
 * state compound. The input slot accepts a stack only when both the host and a caller filter
 * agree, and the filter runs under RuntimeBudget. The output slot never accepts placement.
 * Shift-transfer moves host stacks into the player inventory, and player stacks into the input
 * slot when it accepts them, otherwise between main rows and hotbar. The two-argument constructor
 * uses its own two-slot container with filters that accept everything.
 */
package dev.drasafen.game;

import dev.drasafen.runtime.RuntimeBudget;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3913;
import net.minecraft.class_3917;
import net.minecraft.class_3919;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

public final class ProcessorScreenHandler extends class_1703 {
    public static final class_3917<ProcessorScreenHandler> TYPE =
            class_2378.method_10230(
                    class_7923.field_41187,
                    class_2960.method_60655("drasafen", "processor"),
                    new class_3917<>(ProcessorScreenHandler::new, class_7701.field_40182));

    // Runs the input filter under a runtime budget; a failing filter rejects the value.
    static final class InputFilter {
        /**
         * end runs in finally, so the budget is closed on every path, including a normal return
         * and a thrown exception.
         */
        static <T> boolean test(Predicate<T> filter, T value) {
            RuntimeBudget.begin(2_000_000L, 10_000L);
            try {
                return filter.test(value);
            } catch (RuntimeException failed) {
                return false;
            } finally {
                RuntimeBudget.end();
            }
        }
    }

    /**
     * Indices follow field_7761 order: 0 input, 1 output, 2..28 the main player rows, 29..37 the
     * hotbar, with PLAYER_END 38 exclusive.
     */
    public static final int INPUT = 0, OUTPUT = 1, PLAYER_START = 2, HOTBAR_START = 29,
            PLAYER_END = 38;

    private final class_1263 host;
    private final int inputSlot;
    private final int outputSlot;
    private final class_3913 properties;
    private final Predicate<class_1657> usable;

    public static void init() {
    }

    public ProcessorScreenHandler(int syncId, class_1661 playerInventory) {
        this(syncId, playerInventory, new class_1277(2), 0, 1, new class_3919(2), stack -> true,
                p -> true);
    }

    public ProcessorScreenHandler(
            int syncId,
            class_1661 playerInventory,
            class_1263 host,
            int inputSlot,
            int outputSlot,
            class_2487 state,
            String key,
            int totalTicks,
            Predicate<class_1799> acceptedInput,
            Predicate<class_1657> usable) {
        this(
                syncId,
                playerInventory,
                host,
                inputSlot,
                outputSlot,
                progressProperties(state, key, totalTicks),
                acceptedInput,
                usable);
    }

    private ProcessorScreenHandler(
            int syncId,
            class_1661 playerInventory,
            class_1263 host,
            int inputSlot,
            int outputSlot,
            class_3913 syncedProperties,
            Predicate<class_1799> acceptedInput,
            Predicate<class_1657> usable) {
        super(TYPE, syncId);
        this.host = Objects.requireNonNull(host, "Processor inventory");
        // Both host indices are checked against host.method_5439 before any slot is created, so a
        // bad index fails here.
        if (inputSlot < 0
                || inputSlot >= host.method_5439()
                || outputSlot < 0
                || outputSlot >= host.method_5439()
                || inputSlot == outputSlot)
            throw new IllegalArgumentException("Processor requires two distinct valid host slots");
        this.inputSlot = inputSlot;
        this.outputSlot = outputSlot;
        this.properties = Objects.requireNonNull(syncedProperties, "Processor properties");
        this.usable = Objects.requireNonNull(usable, "Processor host guard");
        Objects.requireNonNull(acceptedInput, "Processor input filter");
        // Passes 2, the count the progress properties report from method_17389.
        method_17361(syncedProperties, 2);
        method_7621(
                new class_1735(host, inputSlot, 44, 35) {
                    @Override
                    public boolean method_7680(class_1799 stack) {
                        return !stack.method_7960()
                                && host.method_5437(inputSlot, stack)
                                && InputFilter.test(acceptedInput, stack);
                    }
                });
        method_7621(
                new class_1735(host, outputSlot, 116, 35) {
                    @Override
                    public boolean method_7680(class_1799 s) {
                        return false;
                    }
                });
        // Main rows use player indices 9..35 spaced 18 pixels from (8, 84), and the hotbar uses
        // 0..8 at y 142; x 2, y 1 gives index 20 at (44, 102).
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 9; x++)
                method_7621(new class_1735(playerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
        for (int x = 0; x < 9; x++) method_7621(new class_1735(playerInventory, x, 8 + x * 18, 142));
        method_17360(syncedProperties);
    }

    private static class_3913 progressProperties(
            class_2487 state, String key, int totalTicks) {
        Objects.requireNonNull(state, "Processor state");
        // The key is limited to 1..128 non-blank characters.
        if (key == null
                || key.isBlank()
                || key.length() > 128)
            throw new IllegalArgumentException(
                    "Processor progress key must contain 1..128 characters");
        if (totalTicks < 1 || totalTicks > Short.MAX_VALUE)
            throw new IllegalArgumentException("Processor duration must be 1..32767 ticks");
        return new class_3913() {
            @Override
            public int method_17390(int index) {
                // Index 0 rereads the state on every call and clamps it, so a stored 500 with
                // totalTicks 200 reports 200; index 1 returns the fixed total and any other index
                // returns 0.
                return index == 0
                        ? Math.clamp(Compat.getInt(state, key, 0), 0, totalTicks)
                        : (index == 1 ? totalTicks : 0);
            }

            @Override
            public void method_17391(int index, int value) {
            }

            @Override
            public int method_17389() {
                return 2;
            }
        };
    }

    public class_1263 hostInventory() {
        return host;
    }

    public int inputSlot() {
        return inputSlot;
    }

    public int outputSlot() {
        return outputSlot;
    }

    public int totalTicks() {
        // A reported total of 0 or less becomes 1, so progressScaled never divides by zero.
        return Math.max(1, properties.method_17390(1));
    }

    public int progress() {
        return Math.clamp(properties.method_17390(0), 0, totalTicks());
    }

    public int progressScaled(int pixels) {
        // Multiplies as long before dividing: progress 50 of 200 at 24 pixels gives 50 * 24 / 200
        // = 6.
        return pixels <= 0 ? 0 : (int) ((long) progress() * pixels / totalTicks());
    }

    @Override
    public boolean method_7597(class_1657 p) {
        // Both the host's method_5443 check and the usable guard must pass.
        return host.method_5443(p) && usable.test(p);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // An out-of-range index or a player failing method_7597 yields class_1799.field_8037 and
        // moves nothing.
        if (index < 0 || index >= field_7761.size() || !method_7597(player))
            return class_1799.field_8037;
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681() || !slot.method_7674(player)) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        // Host slots move into the whole player range 2..37, starting from its end; player stacks
        // the input slot accepts go only to slot 0; others move from main rows to hotbar or from
        // hotbar to main rows.
        if (index < PLAYER_START) {
            if (!method_7616(stack, PLAYER_START, PLAYER_END, true))
                return class_1799.field_8037;
        } else if (field_7761.get(INPUT).method_7680(stack)) {
            if (!method_7616(stack, INPUT, INPUT + 1, false)) return class_1799.field_8037;
        } else if (index < HOTBAR_START) {
            if (!method_7616(stack, HOTBAR_START, PLAYER_END, false))
                return class_1799.field_8037;
        } else if (!method_7616(stack, PLAYER_START, HOTBAR_START, false))
            return class_1799.field_8037;
        // A partial move still succeeds: a 64-count stack moving 24 items returns the 64-count
        // copy, while an unchanged count returns class_1799.field_8037.
        if (stack.method_7947() == original.method_7947()) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_53512(class_1799.field_8037);
        else slot.method_7668();
        slot.method_7667(player, stack);
        return original;
    }
}

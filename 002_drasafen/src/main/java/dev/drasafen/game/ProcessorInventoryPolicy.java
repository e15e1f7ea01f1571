/*
 * Stores an input/output slot policy in a state compound under a private key and answers which
 * slots each side reaches and which transfers are allowed. configure validates its arguments and
 * writes a canonical policy, while slots, canInsert and canExtract read it back. With no policy
 * stored, every in-range slot is open. A stored policy that fails validation offers no slots and
 * refuses every insert and extract.
 */
package dev.drasafen.game;

import java.util.Arrays;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_7923;

public final class ProcessorInventoryPolicy {
    private static final String KEY = "_ic_processor_inventory";

    public static boolean configure(
            class_2487 state, int size, int input, int output, class_1792... accepted) {
        if (input < 0 || output < 0 || input >= size || output >= size || input == output)
            throw new IllegalArgumentException(
                    "Processor inventory requires distinct valid input/output slots");
        if (accepted == null
                || accepted.length == 0
                || Arrays.stream(accepted)
                        .anyMatch(item -> item == null || item == class_1802.field_8162))
            throw new IllegalArgumentException(
                    "Processor inventory needs non-air accepted input items");
        class_2487 policy = new class_2487();
        policy.method_10569("input", input);
        policy.method_10569("output", output);
        class_2499 inputs = new class_2499();
        // Ids are deduplicated and sorted so the same items given in any order produce an
        // identical list, which lets the equality check below spot an unchanged policy.
        Arrays.stream(accepted)
                .map(item -> class_7923.field_41178.method_10221(item).toString())
                .distinct()
                .sorted()
                .forEach(id -> inputs.add(class_2519.method_23256(id)));
        policy.method_10566("accepted", inputs);
        // Returns false without writing when an equal policy is already stored, so callers can
        // tell whether the state changed.
        if (state.method_10573(KEY, 10) && state.method_10562(KEY).equals(policy)) return false;
        state.method_10566(KEY, policy);
        return true;
    }

    public static boolean configured(class_2487 state) {
        return state.method_10573(KEY, 10);
    }

    private static boolean valid(class_2487 policy, int size) {
        // The stored compound is checked again against the current size, so a policy with input 5
        // read for a size-3 inventory yields no slots rather than an out-of-range index.
        return policy.method_10573("input", 99)
                && policy.method_10573("output", 99)
                && Compat.getInt(policy, "input", -1) >= 0
                && Compat.getInt(policy, "output", -1) >= 0
                && Compat.getInt(policy, "input", -1) < size
                && Compat.getInt(policy, "output", -1) < size
                && Compat.getInt(policy, "input", -1) != Compat.getInt(policy, "output", -1);
    }

    public static int[] slots(class_2487 state, int size, class_2350 side) {
        if (!configured(state)) {
            int[] all = new int[size];
            Arrays.setAll(all, i -> i);
            return all;
        }
        class_2487 policy = state.method_10562(KEY);
        if (!valid(policy, size)) return new int[0];
        int in = Compat.getInt(policy, "input", -1), out = Compat.getInt(policy, "output", -1);
        // field_11036 sees only the input slot, field_11033 only the output, and any other side
        // both; with input 0 and output 2 this gives {0}, {2} and {0, 2}.
        return side == class_2350.field_11036
                ? new int[] {in}
                : (side == class_2350.field_11033 ? new int[] {out} : new int[] {in, out});
    }

    public static boolean canInsert(
            class_2487 state, int size, int slot, class_1799 stack) {
        if (slot < 0 || slot >= size) return false;
        if (!configured(state)) return true;
        class_2487 policy = state.method_10562(KEY);
        // Only the configured input slot accepts, and only for a non-empty stack whose registry id
        // appears in the accepted list.
        if (!valid(policy, size) || slot != Compat.getInt(policy, "input", -1) || stack.method_7960())
            return false;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // Type 8 reads the string elements, compared as text with the stack's item id.
        for (class_2520 item : policy.method_10554("accepted", 8)) {
            if (item.method_10714().equals(id)) return true;
        }
        return false;
    }

    public static boolean canExtract(class_2487 state, int size, int slot) {
        if (slot < 0 || slot >= size) return false;
        if (!configured(state)) return true;
        class_2487 policy = state.method_10562(KEY);
        // With a policy present, only the output slot can be extracted from.
        return valid(policy, size) && slot == Compat.getInt(policy, "output", -1);
    }

    private ProcessorInventoryPolicy() {
    }
}

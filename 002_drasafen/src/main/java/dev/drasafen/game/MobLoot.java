/*
 * Checks that every reference in a MobTraits exists and drops the declared rewards from a
 * RobotEntity. validateReferences throws IllegalArgumentException at the first unknown native
 * type, reward item or loot table. explicit rolls each drop on its own and logs a failure rather
 * than throwing, so one bad drop does not stop the rest. Items prefixed discovery: resolve through
 * the Catalog and Stacks, and other ids through the field_41178 registry.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.MobTraits;

import java.io.IOException;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Validates and drops the rewards declared by mob traits. */
public final class MobLoot {

    /** Rejects unregistered mob types, reward items and loot tables. */
    public static void validateReferences(MobTraits traits, Catalog catalog) throws IOException {
        // Null traits pass with no checks; checked() runs before any registry lookup.
        if (traits == null) return;
        traits.checked();
        if (traits.nativeType() != null
            && !class_7923.field_41177.method_10250(class_2960.method_60654(traits.nativeType()))) {
            throw new IllegalArgumentException("Unregistered native mob type: " + traits.nativeType());
        }
        for (MobTraits.Drop d : traits.drops()) {
            // discovery: rewards must exist in the catalog, and other ids must be registered in
            // field_41178 and not minecraft:air.
            if (d.item().startsWith("discovery:")) {
                if (catalog.get(d.item().substring("discovery:".length())) == null)
                    throw new IllegalArgumentException("Reward discovery is not registered: " + d.item());
            } else if (!class_7923.field_41178.method_10250(class_2960.method_60654(d.item()))
                || class_2960.method_60654(d.item()).toString().equals("minecraft:air")) {
                throw new IllegalArgumentException("Unregistered reward item: " + d.item());
            }
        }
        if (traits.lootTable() != null) {
            class_2960 id = class_2960.method_60654(traits.lootTable());
            // Example: a lootTable of "foo:entities/bar" gives
            // "/data/foo/loot_table/entities/bar.json", searched as a classpath resource.
            String path = "/data/" + id.method_12836() + "/loot_table/"
                + id.method_12832() + ".json";
            if (MobLoot.class.getResource(path) == null)
                throw new IllegalArgumentException(
                    "Unknown bundled entity loot table: " + traits.lootTable()
                        + "; use a real nativeType with lootTable=null or an installed table resource");
        }
    }

    static void explicit(RobotEntity mob, MobTraits traits) {
        for (MobTraits.Drop d : traits.drops()) {
            // Each drop rolls separately and is skipped when the roll is not below d.chance().
            if (mob.method_59922().method_43058() >= d.chance()) continue;
            // With min 1 and max 3, the bound passed to method_43048 is 3 and its result is added
            // to 1.
            int count = d.min() + mob.method_59922().method_43048(d.max() - d.min() + 1);
            // A zero count skips creating any stack.
            if (count == 0) continue;
            try {
                if (d.item().startsWith("discovery:")) {
                    var reward = GameServices.get(mob.method_37908().method_8503()).catalog.get(
                        d.item().substring("discovery:".length()));
                    if (reward == null) throw new IOException("Missing registered reward " + d.item());
                    // Discovery rewards are split into stacks no larger than method_7914 of a
                    // fresh stack; a count of 70 with a limit of 64 drops 64 and then 6.
                    while (count > 0) {
                        class_1799 stack = Stacks.create(reward);
                        int n = Math.min(count, stack.method_7914());
                        stack.method_7939(n);
                        mob.method_5775(stack);
                        count -= n;
                    }
                    continue;
                }
                class_2960 id = class_2960.method_60654(d.item());
                if (!class_7923.field_41178.method_10250(id)) throw new IOException("Missing item " + id);
                // Plain items start as one stack with the full count, then method_7971 splits off
                // pieces no larger than method_7914 until the stack is empty.
                class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), count);
                while (!stack.method_7960()) {
                    mob.method_5775(stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
                }
            } catch (Exception e) {
                DrasaFen.LOGGER.error(
                    "Cannot drop declared reward {} for {}", d.item(), mob.method_5667(), e);
            }
        }
    }

    private MobLoot() {}
}

/*
 * Converts between item stacks and `Discovery` records. `definition` reads a `Discovery` encoded
 * under the "discovery" key of a stack's custom data, keeping decoded values in a small
 * least-recently-used cache. `create` does the reverse: it picks a registered item from the
 * discovery's family and shape and fills in name, lore, food, durability, attribute and tool
 * components. `ingredient` and `withVanillaStats` describe plain stacks as `Discovery.Ingredient`
 * values by reading their components and attributes. The display helpers (`rarityColor`,
 * `tooltip`, `lore`) all depend on `wishTier`, and `reclassified` combines `create` and
 * `definition` to swap a stack's discovery in place.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.BlockTraits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.EquipmentStats;
import dev.drasafen.core.ItemTraits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1738;
import net.minecraft.class_1747;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3481;
import net.minecraft.class_3489;
import net.minecraft.class_4174;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9274;
import net.minecraft.class_9279;
import net.minecraft.class_9285;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.class_9424;

public final class Stacks {
    /**
     * Two stacks with no readable discovery count as compatible. A stack with one and a stack
     * without are incompatible, and two discovery stacks are compatible only when their ids are
     * equal.
     */
    public static boolean incompatible(class_1799 left, class_1799 right) {
        Discovery a = definition(left);
        Discovery b = definition(right);
        if (a == null && b == null)
            return false;
        return a == null || b == null || !a.id().equals(b.id());
    }

    /**
     * The third constructor argument `true` makes the map access-ordered, so each `get` marks an
     * entry as recently used. `removeEldestEntry` then drops the least recently used entry once
     * size passes 256, which caps the cache at 256 entries. The synchronized wrapper guards single
     * calls only, so two threads may both decode the same string and both put it.
     */
    private static final Map<String, Discovery> CACHE = Collections
            .synchronizedMap(new LinkedHashMap<String, Discovery>(128, .75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Discovery> eldest) {
                    return size() > 256;
                }
            });

    /**
     * Returns null instead of throwing for an empty stack, missing custom data, an empty or
     * over-long encoded string, a decode failure or a record that fails validation. Callers
     * therefore need only a null check.
     */
    public static Discovery definition(class_1799 stack) {
        if (stack.method_7960())
            return null;
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null)
            return null;
        String encoded = data.method_57461().method_10558("discovery");
        // The 32,767-character cap is checked before the cache lookup, so over-long strings are
        // neither decoded nor used as cache keys.
        if (encoded.isEmpty() || encoded.length() > 32_767)
            return null;
        // Only validated results are cached. An invalid string is decoded again on every call,
        // while a valid one returns the same shared `Discovery` instance.
        Discovery cached = CACHE.get(encoded);
        if (cached != null)
            return cached;
        try {
            Discovery d = DiscoveryCodec.decode(encoded);
            // The id must be exactly 64 lowercase hex characters and the version 1 or 2. For
            // example, a record with version 3 returns null and is not cached.
            if (d == null || !d.id().matches("[a-f0-9]{64}") || d.version() < 1 || d.version() > 2)
                return null;
            CACHE.put(encoded, d);
            return d;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * For a "minecraft:" key that resolves to a registered item other than `field_8162`, the
     * item's translated name is used. Every other case falls back to `displayName`, or to `name`
     * when `displayName` is null or blank.
     */
    public static String ingredientName(Discovery.Ingredient ingredient) {
        if (ingredient.key().startsWith("minecraft:")) {
            var item = class_7923.field_41178
                    .method_10223(class_2960.method_60654(ingredient.key()));
            if (item != class_1802.field_8162)
                return class_2561.method_43471(item.method_7876()).getString();
        }
        return ingredient.displayName() == null || ingredient.displayName().isBlank()
                ? ingredient.name()
                : ingredient.displayName();
    }

    public static String familyName(String family) {
        // Unknown families pass through unchanged. A null family throws `NullPointerException`,
        // because a Java string switch does not accept null.
        return switch (family) {
            case "weapon" -> "Weapon";
            case "robot" -> "Entity";
            case "block" -> "Block";
            case "tool" -> "Tool";
            case "consumable" -> "Consumable";
            case "food" -> "Food";
            case "armor" -> "Armor";
            case "device" -> "Device";
            case "material" -> "Material";
            default -> family;
        };
    }

    public static class_1799 create(Discovery discovery) {
        // Choices are tried in order: armor uses "armor_" plus its slot, then shape "arrow", then
        // "crossbow", then a weapon shaped "bow", and otherwise the family name. For example, a
        // tool shaped "bow" gets the "tool" item, and any non-armor family shaped "arrow" gets
        // "arrow".
        var item = DrasaFen.ITEMS
                .get(discovery.family().equals("armor") ? "armor_" + discovery.traits().armor().slot()
                        : discovery.shape().equals("arrow") ? "arrow"
                                : discovery.shape().equals("crossbow") ? "crossbow"
                                        : discovery.family().equals("weapon") && discovery.shape().equals("bow") ? "bow"
                                                : discovery.family());
        class_1799 stack = new class_1799(item);
        class_2487 nbt = new class_2487();
        // Written under the same "discovery" key that `definition` reads back.
        nbt.method_10582("discovery", DiscoveryCodec.encode(discovery));
        // A random instance id is added only when the program has a client part; `instance`
        // returns it later.
        if (discovery.program() != null && discovery.program().hasClient())
            nbt.method_10582("ic_instance", UUID.randomUUID().toString());
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        class_124 rarity = rarityColor(discovery);
        // The generated name is colored by rarity with italics explicitly turned off.
        // `reclassified` compares this same `readableName` text to tell a generated name from a
        // custom one.
        stack.method_57379(class_9334.field_49631,
                class_2561.method_43470(discovery.readableName())
                        .method_27694(s -> s.method_10978(false).method_10977(rarity)));
        stack.method_57379(class_9334.field_49632, lore(discovery));
        if (discovery.family().equals("food")) {
            // The builder takes nutrition from the discovery and a fixed 0.45 saturation. The
            // "light" and "poison" flags each add a timed effect (600 and 160 ticks) with
            // probability 1.
            var food = new class_4174.class_4175()
                    .method_19238(discovery.nutrition())
                    .method_19237(.45f);
            if (discovery.has("light"))
                food.method_19239(new class_1293(class_1294.field_5925, 600), 1);
            if (discovery.has("poison"))
                food.method_19239(new class_1293(class_1294.field_5899, 160), 1);
            // Explicit food traits replace the builder result completely, so the effects added
            // above are not applied in that branch, and the remainder item comes from `remainder`.
            if (discovery.traits() != null && discovery.traits().food() != null) {
                var edible = discovery.traits().food();
                stack.method_57379(class_9334.field_50075, new class_4174(edible.nutrition(),
                        (float) edible.saturation(), edible.alwaysEdible(), (float) edible.seconds(),
                        remainder(edible.remainder()), List.of()));
            } else
                stack.method_57379(class_9334.field_50075, food.method_19242());
        }
        if (discovery.family().equals("weapon") || discovery.family().equals("tool")) {
            // Weapons and tools get this component set to 1, the maximum damage from `durability`,
            // and a starting damage of 0.
            stack.method_57379(class_9334.field_50071, 1);
            stack.method_57379(class_9334.field_50072, discovery.durability());
            stack.method_57379(class_9334.field_49629, 0);
            // Bows and crossbows keep no attack modifiers. Other shapes get damage minus 1 and
            // speed minus 4, which, with player base values of 1 and 4, make the totals equal
            // `damage` and `attackSpeed`. For example, damage 7 becomes a +6 modifier.
            if (!Set.of("bow", "crossbow").contains(discovery.shape()))
                stack.method_57379(class_9334.field_49636,
                        class_9285.method_57480()
                                .method_57487(class_5134.field_23721,
                                        new class_1322(class_1792.field_8006, discovery.damage() - 1,
                                                class_1322.class_1323.field_6328),
                                        class_9274.field_49217)
                                .method_57487(class_5134.field_23723,
                                        new class_1322(class_1792.field_8001, discovery.attackSpeed() - 4,
                                                class_1322.class_1323.field_6328),
                                        class_9274.field_49217)
                                .method_57486());
        }
        if (discovery.family().equals("tool")) {
            // The second rule's speed grows with power as 3 + power × 0.5, so power 4 gives 5.0.
            // The axe shape selects one block tag and every other tool shape the other.
            stack.method_57379(class_9334.field_50077, new class_9424(List.of(
                    class_9424.class_9425.method_58427(class_3481.field_49927),
                    class_9424.class_9425.method_58428(discovery.shape().equals("axe") ? class_3481.field_33713
                            : class_3481.field_33715, 3F + discovery.power() * .5F)),
                    1F, 1));
        }
        // Armor traits set their own durability and attribute components. Any weapon modifiers set
        // above are replaced, since setting a component overwrites its earlier value.
        if (discovery.traits() != null && discovery.traits().armor() != null) {
            var armor = discovery.traits().armor();
            var slot = class_1304.method_5924(armor.slot());
            // The group from the slot means these modifiers apply only while the piece is worn in
            // that slot.
            var group = class_9274.method_59524(slot);
            // The modifier id is derived from the slot alone, so every armor piece for one slot
            // shares the same ids.
            class_2960 id = DrasaFen.id("armor_" + armor.slot());
            stack.method_57379(class_9334.field_50071, 1);
            stack.method_57379(class_9334.field_50072, armor.durability());
            stack.method_57379(class_9334.field_49629, 0);
            stack.method_57379(class_9334.field_49636,
                    class_9285.method_57480()
                            .method_57487(class_5134.field_23724, new class_1322(id, armor.defense(),
                                    class_1322.class_1323.field_6328), group)
                            .method_57487(class_5134.field_23725, new class_1322(id, armor.toughness(),
                                    class_1322.class_1323.field_6328), group)
                            .method_57487(class_5134.field_23718, new class_1322(id,
                                    armor.knockbackResistance(), class_1322.class_1323.field_6328), group)
                            .method_57486());
        }
        // `&&` binds tighter than `||`: devices always qualify, robots only with a program, and
        // consumables only with more than one use.
        if (discovery.family().equals("device")
                || discovery.family().equals("robot") && discovery.program() != null
                || discovery.family().equals("consumable") && discovery.traits() != null
                        && discovery.traits().consumable() != null && discovery.traits().consumable().uses() > 1)
            stack.method_57379(class_9334.field_50071, 1);
        return stack;
    }

    /**
     * Parses the digits after "wish:" in the first parent's key, so "wish:2" gives 2. A missing
     * prefix, no parents or non-numeric text gives 0, and "wish:-1" gives -1, which callers treat
     * like 0 because they test `tier > 0`.
     */
    public static int wishTier(Discovery discovery) {
        if (discovery.parents() != null
                && !discovery.parents().isEmpty()
                && discovery.parents().get(0) != null
                && discovery.parents().get(0).key() != null
                && discovery.parents().get(0).key().startsWith("wish:"))
            try {
                return Integer.parseInt(discovery.parents().get(0).key().substring(5));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        return 0;
    }

    /**
     * A positive wish tier takes priority over power. Otherwise power thresholds of 9, 7 and 4
     * pick the color, so power 8 gives `field_1075` and power 3 gives `field_1068`.
     */
    public static class_124 rarityColor(Discovery discovery) {
        int tier = wishTier(discovery);
        if (tier > 0) {
            return tier >= 3 ? class_124.field_1065 : tier == 2 ? class_124.field_1076 : class_124.field_1060;
        }
        int power = discovery.power();
        return power >= 9 ? class_124.field_1076
                : power >= 7 ? class_124.field_1075 : power >= 4 ? class_124.field_1060 : class_124.field_1068;
    }

    /**
     * Compact mode shows the wish line (tiers 1 to 3 only), the tagline (only without a wish),
     * then a family hint. Detailed mode lists program instructions, then behaviors and a footer.
     * The non-wish footer reads parents 0 and 1, so such discoveries need at least two parents.
     */
    public static List<class_2561> tooltip(Discovery discovery, boolean detailed) {
        List<class_2561> lines = new ArrayList<>();
        int tier = wishTier(discovery);
        if (tier > 0 && tier <= 3)
            lines.add(class_2561.method_43470("Created with a wish").method_27692(rarityColor(discovery)));
        String tagline = discovery.effectReasons() == null ? null
                : discovery.effectReasons().get("tagline");
        if (tier == 0 && tagline != null && !tagline.isBlank())
            wrap(lines, tagline, class_124.field_1080, true);
        if (!detailed) {
            lines.add(class_2561.method_43470(familyName(discovery.family()) + " · Shift: details")
                    .method_27692(class_124.field_1063));
            return lines;
        }
        if (discovery.program() != null && !discovery.program().instructions().isBlank())
            wrap(lines, discovery.program().instructions(), class_124.field_1065, false);
        for (String b : discovery.behavior())
            if (discovery.program() == null || !b.equals(discovery.program().instructions()))
                wrap(lines, b, class_124.field_1080, false);
        if (tier > 0) {
            lines.add(class_2561.method_43470(familyName(discovery.family()) + " · made with a wish")
                    .method_27692(class_124.field_1062));
        } else
            lines.add(class_2561.method_43470(familyName(discovery.family()) + " · chain " + discovery.depth() +
                    " · " + ingredientName(discovery.parents().get(0)) + " + "
                    + ingredientName(discovery.parents().get(1)))
                    .method_27692(class_124.field_1062));
        return lines;
    }

    /**
     * Greedy word wrap. The 48-character test runs before the joining space is added, so a line
     * can reach 49 characters. A single word longer than 48 still gets its own unbroken line.
     */
    private static void wrap(List<class_2561> lines, String text, class_124 color, boolean italic) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            // `!line.isEmpty()` stops an empty line from being flushed when the first word is
            // already too long.
            if (line.length() + word.length() > 48 && !line.isEmpty()) {
                lines.add(class_2561.method_43470(line.toString()).method_27692(color)
                    .method_27694(s -> s.method_10978(italic)));
                line.setLength(0);
            }
            if (!line.isEmpty())
                line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty())
            lines.add(class_2561.method_43470(line.toString()).method_27692(color).method_27694(s -> s.method_10978(italic)));
    }

    public static class_9290 lore(Discovery discovery) {
        // Wish items and discoveries holding a "tagline" key reuse the compact tooltip. The key
        // only has to exist, and `tooltip` then drops a blank tagline.
        if (wishTier(discovery) > 0 || discovery.effectReasons() != null && discovery.effectReasons().containsKey("tagline"))
            return new class_9290(tooltip(discovery, false));
        List<class_2561> lore = new ArrayList<>();
        // Without that, the lore is a family/chain header, behaviors wrapped at 55 characters in
        // one color with no italic setting, and a parents line that requires two parents.
        lore.add(class_2561.method_43470(familyName(discovery.family()) + " · chain " + discovery.depth())
            .method_27692(class_124.field_1063));
        for (String b : discovery.behavior()) {
            StringBuilder line = new StringBuilder();
            for (String w : b.split("\\s+")) {
                if (line.length() + w.length() > 55 && !line.isEmpty()) {
                    lore.add(class_2561.method_43470(line.toString()).method_27692(class_124.field_1080));
                    line.setLength(0);
                }
                if (!line.isEmpty())
                    line.append(' ');
                line.append(w);
            }
            if (!line.isEmpty())
                lore.add(class_2561.method_43470(line.toString()).method_27692(class_124.field_1080));
        }
        lore.add(class_2561.method_43470(ingredientName(discovery.parents().get(0)) + " + "
                + ingredientName(discovery.parents().get(1))).method_27692(class_124.field_1062));
        return new class_9290(lore);
    }

    public static String instance(class_1799 stack) {
        // A stack without custom data reads from the default empty value instead of failing.
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461()
    .method_10558("ic_instance");
    }

    public static Optional<class_1799> remainder(String key) {
        var item = class_7923.field_41178.method_10223(class_2960.method_60654(key));
        // An id resolving to `field_8162` yields an empty `Optional`; any other item gives a
        // one-item stack.
        return item == class_1802.field_8162 ? Optional.empty() : Optional.of(new class_1799(item));
    }

    /**
     * A discovery stack returns its stored ingredient. Any other stack is described from its
     * registry key and components, with family "vanilla" and depth 0.
     */
    public static Discovery.Ingredient ingredient(class_1799 stack) {
        Discovery discovered = definition(stack);
        if (discovered != null)
            return discovered.ingredient();
        String key = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        List<String> tags = new ArrayList<>();
        // The first tag is the id path after the colon, and "minecraft" is added for every
        // non-discovery stack.
        tags.add(key.substring(key.indexOf(':') + 1));
        tags.add("minecraft");
        List<String> abilities = new ArrayList<>();
        if (stack.method_57824(class_9334.field_50075) != null) tags.add("edible");
        if (stack.method_7909() instanceof class_1747 blockItem) {
            tags.add("placeable");
            // The light check uses the block's default state. Any light level above 0 adds both
            // the "light source" tag and the "light" ability.
            if (blockItem.method_7711().method_9564().method_26213() > 0) {
                tags.add("light source");
                abilities.add("light");
            } else {
                tags.add("not luminous");
            }
        }
        // Only the first matching category tag is added, so a stack in the weapon tag is never
        // also tagged as a mining tool.
        if (stack.method_31573(class_3489.field_42611)) tags.add("melee weapon");
        else if (stack.method_7909() instanceof class_1753) tags.add("draw and release bow");
        else if (stack.method_7909() instanceof class_1764) tags.add("load and trigger crossbow");
        else if (stack.method_57824(class_9334.field_50077) != null) tags.add("mining tool");
        // Stats exist only for damageable stacks. They read damage and speed through the main-hand
        // overload, together with max damage.
        EquipmentStats identity = stack.method_7963()
                ? new EquipmentStats("Base item attributes before enchantment or player effects.",
                        equippedAttribute(stack, class_5134.field_23721),
                        equippedAttribute(stack, class_5134.field_23723), stack.method_7936())
                : null;
        ItemTraits.Food foodTraits = null;
        ItemTraits.Armor armorTraits = null;
        class_4174 vanillaFood = stack.method_57824(class_9334.field_50075);
        // The fifth value is whether the stack's use action equals `field_8946`. The remainder is
        // stored as an id, with "minecraft:air" when there is none.
        if (vanillaFood != null) foodTraits = new ItemTraits.Food(vanillaFood.comp_2491(),
                vanillaFood.comp_2492(), vanillaFood.comp_2493(), vanillaFood.comp_2494(),
                stack.method_7976() == class_1839.field_8946,
                vanillaFood.comp_2794().map(used -> class_7923.field_41178.method_10221(used.method_7909()).toString()).orElse("minecraft:air"));
        if (stack.method_7909() instanceof class_1738 armor) {
            tags.add("wearable armor");
            var slot = armor.method_7685();
            // Defense is truncated to an int, while toughness and knockback resistance keep the
            // four-decimal rounding.
            armorTraits = new ItemTraits.Armor(slot.method_5923(), (int) equippedAttribute(stack, class_5134.field_23724, slot),
                    equippedAttribute(stack, class_5134.field_23725, slot),
                    equippedAttribute(stack, class_5134.field_23718, slot), stack.method_7936());
        }
        BlockTraits blockTraits = stack.method_7909() instanceof class_1747 block ? BlockTraits.ofVanilla(block.method_7711()) : null;
        // Physical traits stay null unless at least one of food, armor or block traits was found.
        ItemTraits physicalTraits = foodTraits == null && armorTraits == null && blockTraits == null ? null
                : new ItemTraits(foodTraits, armorTraits, null, blockTraits);
        return new Discovery.Ingredient(key, key.substring(key.indexOf(':') + 1).replace('_', ' '),
                "vanilla", List.copyOf(tags), List.copyOf(abilities), 0, stack.method_7964().getString(), identity, physicalTraits);
    }

    /**
     * Uses slot `field_6173`; `ingredient` calls this overload for attack damage and attack speed.
     */
    private static double equippedAttribute(class_1799 stack, class_6880<class_1320> attribute) {
        return equippedAttribute(stack, attribute, class_1304.field_6173);
    }

    // Player base value plus the stack's modifiers for the slot, rounded to four decimals.
    private static double equippedAttribute(class_1799 stack, class_6880<class_1320> attribute, class_1304 slot) {
        // A detached attribute instance with a no-op change callback adds up base plus modifiers
        // without touching any live entity. For example, a total of 7.123456 becomes 7.1235.
        var inspected = new class_1324(attribute, ignored -> {});
        inspected.method_6192(class_1657
                .method_26956().method_26866().method_26864(attribute));
        stack.method_57825(class_9334.field_49636, class_9285.field_49326)
                .method_57482(slot, (type, modifier) -> {
                    // Only modifiers for the requested attribute in this slot are added, so other
                    // attributes on the same stack are ignored.
                    if (type.equals(attribute)) inspected.method_26835(modifier);
                });
        return Math.round(inspected.method_6194() * 10_000) / 10_000.0;
    }

    public static Discovery.Ingredient withVanillaStats(Discovery.Ingredient parent) {
        // Ingredients that already have stats, or whose key is not "minecraft:", are returned
        // unchanged, as are keys resolving to `field_8162`.
        if (parent.stats() != null || !parent.key().startsWith("minecraft:")) return parent;
        var item = class_7923.field_41178.method_10223(class_2960.method_60654(parent.key()));
        if (item == class_1802.field_8162) return parent;
        // Tags, abilities, stats and traits are recomputed from a default stack of the item, while
        // key, name, family, depth and display name come from the parent.
        var current = ingredient(new class_1799(item));
        return new Discovery.Ingredient(parent.key(), parent.name(), parent.family(), current.tags(),
                current.abilities(), parent.depth(), parent.displayName(), current.stats(), current.traits());
    }

    /**
     * Returns a single-item copy of the stack converted to the given discovery, keeping its
     * custom data, custom name and remaining durability.
     */
    public static class_1799 reclassified(class_1799 old, Discovery discovery) {
        class_1799 fresh = create(discovery);
        // The copy keeps the old stack's components on the new item, with a count of 1.
        class_1799 result = old.method_56701(fresh.method_7909(), 1);
        // Clearing these first stops old food, tool, attribute and durability values from
        // surviving when `fresh` does not set them.
        result.method_57381(class_9334.field_50075);
        result.method_57381(class_9334.field_50077);
        result.method_57381(class_9334.field_49636);
        result.method_57381(class_9334.field_50072);
        result.method_57381(class_9334.field_49629);
        // `fresh`'s component changes are then applied over the copy, bringing in the new name,
        // lore and stats.
        result.method_57365(fresh.method_57353());
        // The old custom data is kept and only its "discovery" entry is replaced. An existing
        // "ic_instance" therefore survives, and `fresh`'s new one is not carried over.
        class_2487 nbt = old.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        nbt.method_10582("discovery", DiscoveryCodec.encode(discovery));
        result.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        // Runs after fresh's components were applied, so a name given to the old stack wins over the
        // generated one; the old discovery's own generated name gives way to the new one.
        Discovery previous = definition(old);
        if (old.method_57826(class_9334.field_49631) && (previous == null
                || !old.method_57824(class_9334.field_49631).getString().equals(previous.readableName())))
            result.method_57379(class_9334.field_49631, old.method_57824(class_9334.field_49631));
        // Damage is clamped to max − 1, so old damage 300 against a new maximum of 250 becomes 249
        // and the item is not left at zero durability.
        if (result.method_7963())
            result.method_7974(Math.min(old.method_7919(), result.method_7936() - 1));
        return result;
    }
}

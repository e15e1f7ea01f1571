/*
 * Groups a creation's optional native behaviours as nested records: food, armor, consumable use,
 * block traits and mob traits. A null part means that behaviour is absent.
 */
package dev.drasafen.core;

/** Native item behaviour of a creation; each part is null when it does not apply. */
public record ItemTraits(Food food, Armor armor, Consumable consumable, BlockTraits block, MobTraits mob) {
    /** Traits of a plain item, which never carries mob traits. */
    public ItemTraits(Food food, Armor armor, Consumable consumable, BlockTraits block) {
        // Passes null for mob. Discovery.withBlockTraits uses the five-argument form instead, so
        // that existing mob traits survive.
        this(food, armor, consumable, block, null);
    }

    /** Food as the game knows it; remainder is the item id left after eating ("minecraft:air" for none). */
    public record Food(int nutrition, double saturation, boolean alwaysEdible, double seconds, boolean drink,
                       String remainder) {}

    /** Worn armor: slot is head, chest, legs or feet. */
    public record Armor(String slot, int defense, double toughness, double knockbackResistance, int durability) {}

    /** A used-up item: uses before one item is spent, the item left behind, use time and animation
     * (drink, bow, else eat). */
    public record Consumable(int uses, String remainder, double seconds, String animation) {}
}

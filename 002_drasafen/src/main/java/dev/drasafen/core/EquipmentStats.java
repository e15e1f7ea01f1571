package dev.drasafen.core;

/**
 * Base combat stats of an item before enchantments or player effects: attack damage and attack
 * speed as the player's totals, and durability. basis says where the numbers come from.
 */
public record EquipmentStats(String basis, double damage, double attackSpeed, int durability) {}

package dev.drasafen.game;

import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

/** Resolves inventory handles for held and equipped stacks. */
public final class LiveItemHosts {
    /** Armor slots that can host live items. */
    public static final List<class_1304> ARMOR = List.of(
        class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166);

    /** Returns the stable handle for an armor slot. */
    public static String armorTarget(class_1304 slot) {
        return switch (slot) {
            case field_6169 -> "armor:head";
            case field_6174 -> "armor:chest";
            case field_6172 -> "armor:legs";
            case field_6166 -> "armor:feet";
            // Only the four ARMOR slots have handles. Any other slot throws rather than yielding a
            // handle that armorSlot could not parse back.
            default -> throw new IllegalArgumentException("Not an armor host");
        };
    }

    /** Parses an armor handle previously emitted by {@link #armorTarget}. */
    public static class_1304 armorSlot(String target) {
        if (target == null) return null;
        return switch (target) {
            case "armor:head" -> class_1304.field_6169;
            case "armor:chest" -> class_1304.field_6174;
            case "armor:legs" -> class_1304.field_6172;
            case "armor:feet" -> class_1304.field_6166;
            // An unknown handle gives null, which resolve passes on as "no host".
            default -> null;
        };
    }

    /** Resolves a main-hand, off-hand, or equipped-armor handle on the player. */
    public static class_1799 resolve(class_1657 player, String target) {
        if (player == null || target == null) return null;
        if (target.equals("main")) return player.method_6047();
        if (target.equals("off")) return player.method_6079();
        class_1304 slot = armorSlot(target);
        return slot == null ? null : player.method_6118(slot);
    }

    /** Returns the stable handle of a currently equipped or held stack; empty means not live. */
    public static String target(class_1657 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return "";
        // Identity comparison: a stack is live only if it is the very object held or worn, so an
        // equal copy elsewhere in the inventory gets no handle.
        if (player.method_6047() == stack) return "main";
        if (player.method_6079() == stack) return "off";
        // Armor is checked in ARMOR order, and only after both hands have failed to match.
        for (class_1304 slot : ARMOR) if (player.method_6118(slot) == stack) return armorTarget(slot);
        return "";
    }

    private LiveItemHosts() {}
}

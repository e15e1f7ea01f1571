// Stand-in for Minecraft's player (intermediary class_1657); not the real game. Has a profile, an inventory whose
// hotbar, armour and off-hand slots are its equipment, abilities, hunger, item cooldowns and open menus.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;

public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final class_1702 hunger = new class_1702();
    private final class_1796 cooldowns = new class_1796();
    private int nextSyncId;
    public final class_1703 field_7498;
    public class_1703 field_7512;
    public int field_7520;

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        method_5826(profile.getId());
        // The player's own menu here has no slots, and a shift-click moves nothing; the game's
        // menu holds the crafting grid, the armour and the inventory.
        field_7498 = new class_1703(null, 0) {
            @Override public boolean method_7597(class_1657 player) { return true; }
            @Override public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }
        };
        field_7512 = field_7498;
    }

    /** The attributes a player has. */
    public static class_5132.class_5133 method_26956() {
        return method_26827().method_26868(class_5134.field_23717, 0).method_26868(class_5134.field_23719, 0.1)
                .method_26868(class_5134.field_23721, 1).method_26868(class_5134.field_23722, 0).method_26868(class_5134.field_23723, 4)
                .method_26868(class_5134.field_23728, 0.42).method_26868(class_5134.field_47760, 4.5).method_26868(class_5134.field_47761, 3)
                .method_26868(class_5134.field_49078, 0.6);
    }

    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public class_1702 method_7344() { return hunger; }
    public class_1796 method_7357() { return cooldowns; }

    /** Abilities that make the player invulnerable (creative) keep all damage off. */
    @Override public boolean method_5643(class_1282 source, float amount) { return !abilities.field_7480 && super.method_5643(source, amount); }

    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    public boolean method_7337() { return abilities.field_7477; }
    /** Whether the player may place the stack against that face; yes unless it may not change blocks. */
    public boolean method_7343(class_2338 pos, class_2350 side, class_1799 stack) { return abilities.field_7476; }
    public boolean method_7294() { return abilities.field_7476; }
    /**
     * This is always true here; the game answers no when both players are on a team that disallows
     * friendly fire.
     */
    public boolean method_7256(class_1657 other) { return true; }
    public float method_7292() { return 0; }
    public double method_55754() { return method_26825(class_5134.field_47760); }
    /**
     * Only the held stack's speed is used here; the game also applies efficiency, haste, mining
     * fatigue, and the water and airborne penalties.
     */
    public float method_7351(class_2680 state) { return method_6047().method_7924(state); }
    /** Drops the stack in front of the player. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        // The item is placed with no throwing velocity here; the game gives it a forward push with
        // some randomness.
        class_1542 item = new class_1542(method_37908(), method_23317(), method_33571().field_1351 - 0.3, method_23321(), stack);
        item.method_6982(40);
        method_37908().method_8649(item);
        return item;
    }

    public void method_7255(int levels) { field_7520 = Math.max(0, field_7520 + levels); }

    /** A chat message, or the action bar when overlay is true: the client shows it on standard output. */
    public void method_7353(class_2561 text, boolean overlay) { System.out.println((overlay ? "[actionbar] " : "[chat] ") + text.getString()); }
    public void method_43496(class_2561 text) { method_7353(text, false); }
    public void method_7355() {}
    public void method_23670() {}

    /** Opens the factory's menu as the player's current one. */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        int syncId = nextSyncId = nextSyncId % 100 + 1;
        class_1703 menu = factory.createMenu(syncId, inventory, this);
        if (menu == null) return OptionalInt.empty();
        method_7346();
        field_7512 = menu;
        return OptionalInt.of(syncId);
    }

    public void method_7346() {
        if (field_7512 != field_7498) field_7512.method_7595(this);
        field_7512 = field_7498;
    }

    // Equipment lives in the inventory.
    @Override public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.method_7391();
            case field_6171 -> inventory.field_7544.get(0);
            default -> inventory.field_7548.get(slot.method_5927());
        };
    }

    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        switch (slot) {
            case field_6173 -> inventory.field_7547.set(inventory.field_7545, stack);
            case field_6171 -> inventory.field_7544.set(0, stack);
            default -> inventory.field_7548.set(slot.method_5927(), stack);
        }
    }

    @Override public void method_5773() {
        super.method_5773();
        cooldowns.tick();
    }
}

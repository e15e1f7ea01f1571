/*
 * Shoots projectiles tuned by the Discovery definition on the bow stack; a bow without a
 * definition behaves like the base bow.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1753;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

/** A bow whose arrow damage scales with the discovery's power and whose arrows slow targets when it has frost. */
public final class DiscoveryBowItem extends class_1753 {
    public DiscoveryBowItem(class_1792.class_1793 settings) { super(settings); }

    @Override
    protected class_1676 method_57344(class_1937 world, class_1309 shooter, class_1799 weapon, class_1799 ammunition, boolean critical) {
        class_1676 projectile = super.method_57344(world, shooter, weapon, ammunition, critical);
        Discovery d = Stacks.definition(weapon);
        if (d != null && projectile instanceof class_1665 arrow) {
            // Base damage is 1.2 plus a tenth of power, so power 8 gives 2.0. Projectiles that are
            // not class_1665 are returned unchanged.
            arrow.method_7438(1.2 + d.power() * 0.1);
            // Only class_1667 arrows can carry the 40-tick field_5909 effect at amplifier 0.
            if (d.has("frost") && arrow instanceof class_1667 tipped)
                tipped.method_7463(new class_1293(class_1294.field_5909, 40, 0));
        }
        return projectile;
    }
}

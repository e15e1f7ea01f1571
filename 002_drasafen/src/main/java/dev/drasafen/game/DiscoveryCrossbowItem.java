/*
 * Adjusts each projectile that method_57344 builds, using the weapon's Discovery from
 * Stacks.definition. A class_1665 gets method_7438 of 1.2 plus a tenth of the Discovery's power. A
 * frost Discovery on a class_1667 also adds a class_1293 of class_1294.field_5909 with 40 and 0.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public final class DiscoveryCrossbowItem extends class_1764 {
    public DiscoveryCrossbowItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    protected class_1676 method_57344(class_1937 world, class_1309 shooter, class_1799 weapon, class_1799 ammunition, boolean critical) {
        class_1676 projectile = super.method_57344(world, shooter, weapon, ammunition, critical);
        Discovery d = Stacks.definition(weapon);
        if (d != null && projectile instanceof class_1665 arrow) {
            // Power 3 gives 1.2 + 0.3 = 1.5. Weapons without a Discovery return super's projectile
            // unchanged.
            arrow.method_7438(1.2 + d.power() * 0.1);
            if (d.has("frost") && arrow instanceof class_1667 tipped) {
                tipped.method_7463(new class_1293(class_1294.field_5909, 40, 0));
            }
        }
        return projectile;
    }
}

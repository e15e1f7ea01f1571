/*
 * Armor item that runs a discovery's generated on_use behavior when it is right-clicked and
 * otherwise behaves as ordinary armor.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_6880;

/** Shared armor class whose discovery definitions may provide generated use behavior. */
public class DiscoveryArmorItem extends class_1738 {
  public DiscoveryArmorItem(
      class_6880<class_1741> material, class_1738.class_8051 type, class_1792.class_1793 settings) {
    super(material, type, settings);
  }

  /** Right-click runs generated behavior; otherwise falls back to ordinary armor use. */
  @Override
  public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
    class_1799 stack = player.method_5998(hand);
    Discovery d = Stacks.definition(stack);
    if (d != null && d.program() != null) {
      // When world.field_9236 is set, the stack is returned immediately without running code. The
      // generated hook runs only for server players.
      if (world.field_9236) return class_1271.method_29237(stack, true);
      // The on_use hook is called with 0.05. If it returns true, the stack is returned as handled;
      // otherwise control falls through to ordinary armor use.
      if (player instanceof class_3222 sp && ScriptRuntime.item("on_use", stack, sp, null, 0.05))
        return class_1271.method_22428(stack);
    }
    return super.method_7836(world, player, hand);
  }
}

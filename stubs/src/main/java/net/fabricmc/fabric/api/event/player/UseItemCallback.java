// Stand-in for Fabric API's UseItemCallback (not the real library): asked by the game stand-in when a player uses
// (right-clicks) the item in a hand. The first listener that answers other than PASS decides; PASS lets the
// game go on.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = EventFactory.createArrayBacked(UseItemCallback.class,
            listeners -> (player, world, hand) -> {
                for (UseItemCallback l : listeners) {
                    class_1271<class_1799> result = l.interact(player, world, hand);
                    if (result.method_5467() != class_1269.field_5811) return result;
                }
                return class_1271.method_22430(player.method_5998(hand));
            });

    class_1271<class_1799> interact(class_1657 player, class_1937 world, class_1268 hand);
}

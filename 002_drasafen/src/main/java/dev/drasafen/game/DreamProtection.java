/*
 * Registers Fabric server hooks that shield a server player while DreamTrials.active reports them
 * in a trial. Damage is refused, death ends the trial instead, and item use, block and entity use,
 * attacks and block breaking are all refused. Each hook checks the player's state at the moment of
 * the event.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

/**
 * Protects players in an active dream trial: they take no damage, cannot die,
 * and cannot use items or interact with blocks and entities.
 */
public final class DreamProtection {
    /**
     * Set by the first init call so the handlers are registered only once.
     */
    private static boolean initialized;

    private DreamProtection() {}

    /** Registers the Fabric event handlers; repeated calls are ignored. */
    public static void init() {
        if (initialized) return;
        initialized = true;

        // Returning false from ALLOW_DAMAGE cancels the damage; entities that are not server
        // players, and players outside a trial, always pass.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof class_3222 player)
                        || !DreamTrials.active(player));
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!(entity instanceof class_3222 player)
                    || !DreamTrials.active(player)) return true;
            // Keep the player alive and end the trial instead.
            player.method_6033(Math.max(1.0F, player.method_6032()));
            // Health is raised to at least 1.0 before cancelling, so the player survives even if
            // cancel throws; that failure is only logged, and the death is still refused by
            // returning false.
            try {
                DreamTrials.cancel(player);
            } catch (RuntimeException error) {
                DrasaFen.LOGGER.warn(
                        "Could not restore a dream player during death protection; recovery remains pending", error);
            }
            return false;
        });

        // Both branches return the stack in the used hand and differ only in the kind of result.
        UseItemCallback.EVENT.register((player, world, hand) -> blocks(player)
                ? class_1271.method_22431(player.method_5998(hand))
                : class_1271.method_22430(player.method_5998(hand)));
        // Like the callbacks below, this returns one fixed result while blocks(player) holds and
        // the other result otherwise.
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
                blocks(player) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                blocks(player) ? class_1269.field_5814 : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((player, world, hand, pos, side) ->
                blocks(player) ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                blocks(player) ? class_1269.field_5814 : class_1269.field_5811);
        // For BEFORE, returning false stops the block from breaking.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, block) ->
                !blocks(player));
    }

    /** Whether the player is a server player in an active dream trial. */
    public static boolean blocks(class_1657 player) {
        // Players that are not class_3222 are never blocked.
        return player instanceof class_3222 serverPlayer
                && DreamTrials.active(serverPlayer);
    }
}

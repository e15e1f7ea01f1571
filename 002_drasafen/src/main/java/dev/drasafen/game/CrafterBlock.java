/*
 * Defines a block with a facing property and an attached CrafterEntity block entity. Placement
 * faces it away from the direction the context reports, and rotation and mirroring turn the
 * facing. Using the block on the server hands the entity to the player. When the block is replaced
 * by a different block, the entity's work is cancelled and its contents are dropped.
 */
package dev.drasafen.game;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1264;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

public class CrafterBlock extends class_2237 {
    @Override protected MapCodec<CrafterBlock> method_53969() { return method_54094(CrafterBlock::new); }
    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // Runs only when the block becomes a different block, not on a change of its own state.
        // cancel comes first so the entity stops before its contents are scattered at pos, and
        // then neighbours are notified.
        if (!state.method_27852(newState.method_26204()) && world.method_8321(pos) instanceof CrafterEntity entity) {
            entity.cancel();
            class_1264.method_5451(world, pos, entity);
            world.method_8455(pos, this);
        }
        super.method_9536(state, world, pos, newState, moved);
    }

    /**
     * The default state faces the direction constant field_11043.
     */
    public CrafterBlock(class_4970.class_2251 settings) { super(settings); method_9590(method_9595().method_11664().method_11657(class_2741.field_12481, class_2350.field_11043)); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(class_2741.field_12481); }
    /**
     * The facing is the opposite of the direction the placement context reports, via method_10153.
     */
    @Override public class_2680 method_9605(class_1750 context) { return method_9564().method_11657(class_2741.field_12481, context.method_8042().method_10153()); }
    @Override protected class_2680 method_9598(class_2680 state, class_2470 rotation) { return state.method_11657(class_2741.field_12481, rotation.method_10503(state.method_11654(class_2741.field_12481))); }
    /**
     * Mirroring is done by rotating with the rotation the mirror gives for the current facing.
     */
    @Override protected class_2680 method_9569(class_2680 state, class_2415 mirror) { return method_9598(state, mirror.method_10345(state.method_11654(class_2741.field_12481))); }
    @Override protected class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new CrafterEntity(pos, state); }
    @Override protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // Only the server side passes the entity to the player; both sides return the same result.
        if (!world.field_9236 && world.method_8321(pos) instanceof CrafterEntity entity) player.method_17355(entity);
        return class_1269.field_5812;
    }
}

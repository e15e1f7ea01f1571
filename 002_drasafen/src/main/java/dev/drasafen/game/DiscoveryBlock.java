/*
 * A block whose look, shape, light, redstone output, sensor and script hooks come from a Discovery
 * definition held in its Data block entity. Placement copies the definition from the item stack
 * into block-state properties, and copies the definition, script state, placer UUID and embedded
 * inventory into Data. Drops and pick stacks turn Data back into a stack through asStack, so a
 * definition survives a break and place round trip. While world.field_9236 is false, Data.sense
 * runs as the ticker: it swaps in live program versions, fires on_tick hooks and polls nearby
 * entities for sensor blocks. Scripts with apiVersion 2 run through JavaRuntime with
 * behaviorOwner; other programs are limited to the placer.
 */
package dev.drasafen.game;

import com.mojang.serialization.MapCodec;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.BlockTraits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1264;
import net.minecraft.class_1269;
import net.minecraft.class_1277;
import net.minecraft.class_1278;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_7225;
import net.minecraft.class_8567;

public class DiscoveryBlock extends class_2237 {
    protected MapCodec<DiscoveryBlock> method_53969() { return method_54094(DiscoveryBlock::new); }

    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // on_break fires only for apiVersion 2 behaviour, and is skipped when the replacing state
        // still belongs to this block as tested by method_27852, so property changes such as
        // toggling POWERED or FACING do not count as a break.
        if (!world.field_9236 && !state.method_27852(newState.method_26204()))
            if (world.method_8321(pos) instanceof Data data && data.javaBehavior())
                ScriptRuntime.block("on_break", data, data.behaviorOwner());
        super.method_9536(state, world, pos, newState, moved);
    }

    public static final class_2758 LIGHT = class_2758.method_11867("light", 0, 15);
    /**
     * FORM 0 is a full cube, 1 a lower slab 8 of 16 high, and 2 a centred 8 by 8 pillar;
     * method_9605 sets it from the discovery shape, and method_9530 uses it only when the
     * discovery has no art.
     */
    public static final class_2758 FORM = class_2758.method_11867("form", 0, 2);
    public static final class_2746 POWERED = class_2741.field_12484;
    public static final class_2746 SENSOR = class_2746.method_11825("sensor");
    /**
     * SWITCHED is set for pulse and sensor discoveries and makes the emitted light follow POWERED
     * in luminance.
     */
    public static final class_2746 SWITCHED = class_2746.method_11825("switched");
    public static final class_2754<class_2350> FACING = class_2741.field_12481;

    public DiscoveryBlock(class_4970.class_2251 settings) {
        super(settings.method_9624());
        // The default state is unlit, full-cube, unpowered, facing field_11043, and neither sensor
        // nor switched; method_9605 returns it unchanged for stacks without a definition.
        method_9590(method_9595().method_11664()
                .method_11657(LIGHT, 0)
                .method_11657(FORM, 0)
                .method_11657(POWERED, false)
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(SENSOR, false)
                .method_11657(SWITCHED, false));
    }

    /**
     * For example, SWITCHED true with POWERED false gives 0 whatever LIGHT holds; with POWERED
     * true and LIGHT 12 it gives 12; with SWITCHED false it always gives LIGHT.
     */
    public static int luminance(class_2680 state) {
        return state.method_11654(SWITCHED) && !state.method_11654(POWERED)
                ? 0
                : state.method_11654(LIGHT);
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(LIGHT, FORM, POWERED, FACING, SENSOR, SWITCHED);
    }

    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new Data(pos, state); }
    @Override public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Returns no ticker when world.field_9236 is true, so Data.sense, including all sensing
        // and tick hooks, runs only on the other side.
        return world.field_9236 ? null : method_31618(type, DrasaFen.DISCOVERY_BE,
                (tickWorld, tickPos, tickState, tickData) -> Data.sense(tickWorld, tickPos, tickState, tickData));
    }

    @Override
    protected float method_9594(class_2680 state, class_1657 player, class_1922 world, class_2338 pos) {
        BlockTraits physics = BlockPhysics.at(world, pos);
        // Break speed comes from BlockPhysics traits stored for this position when there are any;
        // otherwise the inherited calculation applies.
        return physics == null ? super.method_9594(state, player, world, pos) : BlockPhysics.delta(physics, player);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) { return class_2464.field_11455; }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The placed state is derived from the stack's definition. FACING is set to method_10153
        // of the context direction. LIGHT takes the block traits' luminance if present, otherwise
        // 12 for a "light" tag, otherwise 0. A "slab" shape maps to FORM 1, "pillar" to 2, and
        // anything else to 0.
        Discovery d = Stacks.definition(context.method_8041());
        if (d == null) return method_9564();
        return method_9564()
                .method_11657(FACING, context.method_8042().method_10153())
                .method_11657(SENSOR, d.has("sensor"))
                .method_11657(SWITCHED, d.has("pulse") || d.has("sensor"))
                .method_11657(LIGHT, d.blockTraits() != null ? d.blockTraits().luminance() : d.has("light") ? 12 : 0)
                .method_11657(FORM, d.shape().equals("slab") ? 1 : d.shape().equals("pillar") ? 2 : 0);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // A discovery with art uses the cached union of its art parts turned to FACING; without
        // Data, a definition or art, the FORM shape applies.
        if (world.method_8321(pos) instanceof Data data && data.discovery != null && data.discovery.art() != null)
            return data.outline(state.method_11654(FACING));
        return switch (state.method_11654(FORM)) {
            case 1 -> class_2248.method_9541(0, 0, 0, 16, 8, 16);
            case 2 -> class_2248.method_9541(4, 0, 4, 12, 16, 12);
            default -> class_259.method_1077();
        };
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Only art marked as a model gets a separate collision shape built from its "box" parts
        // alone; everything else collides with the same shape it outlines.
        if (world.method_8321(pos) instanceof Data data && data.discovery != null && data.discovery.art() != null && data.discovery.art().model())
            return data.solid(state.method_11654(FACING));
        return method_9530(state, world, pos, context);
    }

    @Override
    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        // When method_7337 is true or BlockPhysics.canHarvest rejects the held item, the stored
        // stacks are spilled at pos and the inventory is emptied. Emptying it means a drop made
        // afterwards cannot embed the same items again through asStack.
        if (!world.field_9236 && world.method_8321(pos) instanceof Data data && data.discovery != null
                && (player.method_7337() || !BlockPhysics.canHarvest(data.discovery.blockTraits(), player.method_6047()))) {
            class_1264.method_5451(world, pos, data);
            data.method_5448();
        }
        return super.method_9576(world, pos, state, player);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        super.method_9567(world, pos, state, placer, stack);
        Discovery d = Stacks.definition(stack);
        // Data receives the definition, the stack's script state, and the placer's method_5845
        // string, which is stored as "" when there is no placer. restoreInventory then moves any
        // embedded _ic_inventory back into the slots. The block is marked changed and updated
        // through method_8413 so the new definition takes effect.
        if (d != null && world.method_8321(pos) instanceof Data data) {
            data.discovery = d;
            data.scriptState = ScriptRuntime.state(stack).method_10553();
            data.placedBy = placer == null ? "" : placer.method_5845();
            data.restoreInventory(); data.method_5431(); world.method_8413(pos, state, state, 3);
        }
        // on_place is checked separately because it needs a program and a class_3222 placer, which
        // the copy above does not require.
        if (d != null && d.program() != null && placer instanceof class_3222 player
                && world.method_8321(pos) instanceof Data data) ScriptRuntime.block("on_place", data, player);
    }

    @Override
    protected List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        // A block with a definition drops exactly one stack carrying its definition, script state
        // and inventory; a block without one drops nothing at all.
        if (builder.method_51876(class_181.field_1228) instanceof Data data && data.discovery != null)
            return List.of(data.asStack());
        return List.of();
    }

    @Override
    public class_1799 method_9574(class_4538 world, class_2338 pos, class_2680 state) {
        return world.method_8321(pos) instanceof Data data && data.discovery != null
                ? data.asStack() : new class_1799(DrasaFen.ITEMS.get("block"));
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // Program blocks return field_5812 at once when field_9236 is true. Otherwise apiVersion 2
        // programs accept any player, while older programs accept only the placer. Returns
        // field_21466 when the on_use hook reports true. A non-owner falls through to the pulse
        // check below.
        if (world.method_8321(pos) instanceof Data data && data.discovery != null && data.discovery.program() != null) {
            if (world.field_9236) return class_1269.field_5812;
            if (data.discovery.program().apiVersion() == 2 || player.method_5845().equals(data.placedBy))
                return ScriptRuntime.block("on_use", data, (class_3222) player) ? class_1269.field_21466 : class_1269.field_5811;
        }
        // Each use of a pulse block flips POWERED and notifies neighbours, so its output
        // alternates between 0 and 15 through method_9524.
        if (world.method_8321(pos) instanceof Data data && data.discovery != null && data.discovery.has("pulse")) {
            if (!world.field_9236) {
                world.method_8652(pos, state.method_28493(POWERED), 3);
                world.method_8452(pos, this);
            }
            return class_1269.field_5812;
        }
        return class_1269.field_5811;
    }

    @Override protected boolean method_9506(class_2680 state) { return true; }
    @Override
    protected int method_9524(class_2680 state, class_1922 world, class_2338 pos, class_2350 dir) {
        // The output ignores direction: 15 on every side while POWERED, 0 otherwise.
        return state.method_11654(POWERED) ? 15 : 0;
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 source, class_2338 fromPos, boolean notify) {
        // Neighbour changes reach only apiVersion 2 behaviour. The context is built by
        // ScriptRuntime, given the position, and invoked directly; Data is then marked changed in
        // case the behaviour altered it.
        if (!world.field_9236 && world.method_8321(pos) instanceof Data data && data.javaBehavior()) {
            BehaviorContext context = ScriptRuntime.blockContext("on_neighbor", data, data.behaviorOwner());
            context.pos = pos; JavaRuntime.invoke(data, context); data.method_5431();
        }
        super.method_9612(state, world, pos, source, fromPos, notify);
    }

    @Override
    public void method_9591(class_1937 world, class_2338 pos, class_2680 state, class_1297 entity) {
        // Frost applies a 30-tick field_5909 effect at amplifier 0 on every call, with no
        // cooldown, to any class_1309 entity.
        if (!world.field_9236 && entity instanceof class_1309 living && world.method_8321(pos) instanceof Data data
                && data.discovery != null && data.discovery.has("frost"))
            living.method_6092(new class_1293(class_1294.field_5909, 30, 0));
        // Snare fires at most once per 60 ticks. lastTriggered starts at -60, so a trigger at
        // world time 0 passes because 0 minus -60 is 60. lastTriggered is not saved, so a reload
        // allows an immediate trigger.
        if (!world.field_9236 && entity instanceof class_1309 snared && world.method_8321(pos) instanceof Data data
                && data.discovery != null && data.discovery.has("snare") && world.method_8510() - data.lastTriggered >= 60) {
            snared.method_6092(new class_1293(class_1294.field_5909, 80, 1));
            data.lastTriggered = world.method_8510();
            world.method_8396(null, pos, class_3417.field_14674, class_3419.field_15245, 0.7f, 0.8f);
        }
        if (!world.field_9236 && world.method_8321(pos) instanceof Data data && data.javaBehavior()) {
            // on_step hands the entity to the behaviour as context.other, then marks Data changed.
            BehaviorContext context = ScriptRuntime.blockContext("on_step", data, data.behaviorOwner());
            context.other = entity; JavaRuntime.invoke(data, context); data.method_5431();
        }
        super.method_9591(world, pos, state, entity);
    }

    /**
     * Holds the per-block definition, owner, script state, a 27-slot inventory and a cached
     * outline. Side access to the inventory is decided by ProcessorInventoryPolicy from
     * scriptState.
     */
    public static class Data extends class_2586 implements class_1278, BehaviorHost {
        @Override public Object drasafen$getModule() { return javaModule; }
        @Override public void drasafen$setModule(Object module) { javaModule = module; }
        /**
         * Opaque value kept for BehaviorHost; it is never written to NBT.
         */
        private Object javaModule;
        public Discovery discovery;
        public String placedBy = "";
        private long lastTriggered = -60;
        /**
         * Cache keys for outline: the definition is compared by identity and the facing by value.
         */
        private Discovery shapeSource;
        private class_2350 shapeFacing;
        private class_265 outline;
        /**
         * Script variables live here, along with the "_ic_error" key that sense clears.
         * "_ic_inventory" is present only between asStack or placement and restoreInventory.
         */
        public class_2487 scriptState = new class_2487();
        private final class_1277 contents = new class_1277(27);

        public class_265 outline(class_2350 facing) {
            // The cache is rebuilt when the definition reference changes, which a LivePrograms
            // swap causes, when the facing changes, or when nothing is cached yet. Callers must
            // ensure discovery and its art are non-null. Part coordinates are in sixteenths, as in
            // the FORM shapes.
            if (discovery != shapeSource || shapeFacing != facing || outline == null) {
                shapeSource = discovery; shapeFacing = facing; outline = class_259.method_1073();
                for (VisualDesign.Part part : discovery.art().parts())
                    outline = class_259.method_1084(outline, class_2248.method_9541(part.x(), part.y(), part.z(), part.x() + part.w(), part.y() + part.h(), part.z() + part.d()));
                // Art whose parts produce an empty union falls back to the full cube that FORM 0
                // uses.
                if (outline.method_1110()) outline = class_259.method_1077();
                outline = rotate(outline, facing);
            }
            return outline;
        }

        /**
         * Unlike outline, this shape is rebuilt on every call, and non-box primitives are ignored.
         */
        public class_265 solid(class_2350 facing) {
            class_265 shape = class_259.method_1073();
            for (VisualDesign.Part p : discovery.art().parts())
                if ("box".equals(p.primitive()))
                    shape = class_259.method_1084(shape, class_2248.method_9541(
                            p.x(), p.y(), p.z(), p.x() + p.w(), p.y() + p.h(), p.z() + p.d()));
            return rotate(shape, facing);
        }

        /**
         * Each box is turned about the block centre in unit coordinates. For example, x 0 to 0.5
         * and z 0 to 0.25 become x 0.5 to 1 and z 0.75 to 1 for field_11035, and x 0.75 to 1 and z
         * 0 to 0.5 for field_11034. Facings other than these three pass unchanged. The one-element
         * array lets the lambda accumulate the union.
         */
        private static class_265 rotate(class_265 shape, class_2350 facing) {
            if (facing == class_2350.field_11043) return shape;
            class_265[] rotated = {class_259.method_1073()};
            shape.method_1089((x0, y0, z0, x1, y1, z1) -> {
                class_265 part = switch (facing) {
                    case class_2350.field_11035 -> class_259.method_1081(1 - x1, y0, 1 - z1, 1 - x0, y1, 1 - z0);
                    case class_2350.field_11034 -> class_259.method_1081(1 - z1, y0, x0, 1 - z0, y1, x1);
                    case class_2350.field_11039 -> class_259.method_1081(z0, y0, 1 - x1, z1, y1, 1 - x0);
                    default -> class_259.method_1081(x0, y0, z0, x1, y1, z1);
                };
                rotated[0] = class_259.method_1084(rotated[0], part);
            });
            return rotated[0];
        }

        public boolean javaBehavior() {
            return discovery != null && discovery.program() != null && discovery.program().apiVersion() == 2;
        }

        /**
         * Returns null when placedBy is empty or not a UUID, both of which make UUID.fromString
         * throw, and when the UUID does not resolve to a class_3222 in this world.
         */
        public class_3222 behaviorOwner() {
            try {
                return method_10997().method_18470(UUID.fromString(placedBy)) instanceof class_3222 player
                        ? player : null;
            } catch (IllegalArgumentException ignored) { return null; }
        }

        public Data(class_2338 pos, class_2680 state) {
            super(DrasaFen.DISCOVERY_BE, pos, state);
        }

        @Override
        protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
            super.method_11007(nbt, registries);
            if (discovery != null) nbt.method_10582("discovery", DiscoveryCodec.encode(discovery));
            nbt.method_10582("owner", placedBy);
            nbt.method_10566("ic_script", scriptState);
            PersistentInventory.write(contents, nbt, "inventory", registries);
        }

        @Override
        protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
            super.method_11014(nbt, registries);
            // Any RuntimeException from decoding leaves discovery null, and the block then acts as
            // a plain block with no drops, hooks or art shapes.
            try { discovery = DiscoveryCodec.decode(Compat.getString(nbt, "discovery", "")); }
            catch (RuntimeException ignored) { discovery = null; }
            placedBy = Compat.getString(nbt, "owner", "");
            scriptState = nbt.method_10562("ic_script");
            PersistentInventory.read(contents, nbt, "inventory", registries);
        }

        private static void sense(class_1937 world, class_2338 pos, class_2680 state, Data data) {
            if (world instanceof class_3218 serverWorld) {
                // When LivePrograms returns a different object, the stale "_ic_error" entry is
                // dropped and the block is marked changed and updated so the new program takes
                // effect.
                Discovery updated = LivePrograms.current(serverWorld, data.discovery);
                if (updated != data.discovery) { data.discovery = updated; data.scriptState.method_10551("_ic_error"); data.method_5431(); world.method_8413(pos, state, state, 3); }
            }
            // apiVersion 2 ticks every tick even with a null owner. Older programs tick once every
            // 4 ticks, staggered by the packed position; for example, a packed value of 6 runs
            // when the time modulo 4 is 2. floorMod keeps negative packed values in the range 0 to
            // 3.
            if (data.javaBehavior()) ScriptRuntime.block("on_tick", data, data.behaviorOwner());
            else if (data.discovery != null && data.discovery.program() != null
                    && world.method_8510() % 4 == Math.floorMod(pos.method_10063(), 4) && !data.placedBy.isEmpty())
                try {
                    class_1657 owner = world.method_18470(UUID.fromString(data.placedBy));
                    // Script ticks only run while the owner is within 48 blocks.
                    if (owner instanceof class_3222 player
                            && player.method_5707(class_243.method_24953(pos)) <= 2304.0)
                        ScriptRuntime.block("on_tick", data, player);
                } catch (IllegalArgumentException ignored) {}
            // The sensor poll is staggered the same way over 10 ticks. It sits after the script
            // ticks, so this early return never skips them.
            if (world.method_8510() % 10 != Math.floorMod(pos.method_10063(), 10)) return;
            if (data.discovery != null && data.discovery.has("sensor")) {
                // Counts living entities inside the box grown by 3 that pass method_5805, fail
                // method_7325, and lie within a squared distance of 9 (3 blocks) of the centre.
                boolean occupied = !world.method_8390(class_1309.class, new class_238(pos).method_1014(3),
                    e -> e.method_5805() && !e.method_7325() && e.method_5707(class_243.method_24953(pos)) <= 9).isEmpty();
                // The state is written only on a change, so a steady occupancy causes no block
                // updates or sounds; the higher pitch marks switching on.
                if (occupied == state.method_11654(POWERED)) return;
                world.method_8652(pos, state.method_11657(POWERED, occupied), 3);
                world.method_8452(pos, state.method_26204());
                world.method_8396(null, pos, class_3417.field_14962, class_3419.field_15245, 0.2f, occupied ? 0.8f : 0.65f);
            }
        }

        @Override public int method_5439() { return contents.method_5439(); }
        @Override public boolean method_5442() { return contents.method_5442(); }
        @Override public class_1799 method_5438(int slot) { return contents.method_5438(slot); }
        /**
         * Every mutating delegate marks the entity changed after touching contents, so inventory
         * edits are saved.
         */
        @Override public class_1799 method_5434(int slot, int count) { class_1799 out = contents.method_5434(slot, count); method_5431(); return out; }
        @Override public class_1799 method_5441(int slot) { class_1799 out = contents.method_5441(slot); method_5431(); return out; }
        @Override public void method_5447(int slot, class_1799 stack) { contents.method_5447(slot, stack); method_5431(); }
        @Override public void method_5448() { contents.method_5448(); method_5431(); }
        @Override public boolean method_5437(int slot, class_1799 stack) { return ProcessorInventoryPolicy.canInsert(scriptState, method_5439(), slot, stack); }

        @Override
        public int[] method_5494(class_2350 side) { return ProcessorInventoryPolicy.slots(scriptState, method_5439(), side); }

        @Override
        public boolean method_5492(int slot, class_1799 stack, class_2350 side) {
            // Side insertion and extraction both require the slot to be listed for that side by
            // ProcessorInventoryPolicy; extraction then uses canExtract instead of method_5437.
            return Arrays.stream(method_5494(side)).anyMatch(value -> value == slot)
                    && method_5437(slot, stack);
        }

        @Override
        public boolean method_5493(int slot, class_1799 stack, class_2350 side) {
            return Arrays.stream(method_5494(side)).anyMatch(value -> value == slot)
                    && ProcessorInventoryPolicy.canExtract(scriptState, method_5439(), slot);
        }

        @Override
        public boolean method_5443(class_1657 player) {
            // Use requires method_11015 to be false and a squared distance of at most 64, that is
            // 8 blocks, from the block centre.
            return !method_11015() && player.method_5707(class_243.method_24953(field_11867)) <= 64;
        }

        public void restoreInventory() {
            // Requires method_10997 to be set. The embedded list of type-10 tags is loaded into
            // contents and then removed so it does not stay in the saved script state.
            PersistentInventory.read(contents, scriptState.method_10554("_ic_inventory", 10),
                    method_10997().method_30349());
            scriptState.method_10551("_ic_inventory");
        }

        public class_1799 asStack() {
            class_1799 stack = Stacks.create(discovery);
            class_2487 state = scriptState.method_10553();
            // The inventory is written under _ic_inventory into the compound from
            // scriptState.method_10553 rather than into scriptState itself; restoreInventory reads
            // that key back when the stack is placed again.
            state.method_10566("_ic_inventory", PersistentInventory.write(contents, method_10997().method_30349()));
            ScriptRuntime.state(stack, state);
            return stack;
        }

        public class_2487 method_16887(class_7225.class_7874 registries) { return method_38244(registries); }
        public class_2622 getUpdatePacket() { return class_2622.method_38585(this); }
        @Override public class_2596 method_38235() { return getUpdatePacket(); }
    }
}

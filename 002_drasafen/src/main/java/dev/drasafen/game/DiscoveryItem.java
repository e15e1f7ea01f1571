/*
 * Routes each class_1792 callback through the stack's Discovery, looked up by Stacks.definition,
 * and falls back to super when there is none or no branch matches. Script hooks go to
 * ScriptRuntime under event names such as on_use, on_consume, on_hit and on_mine, mostly only for
 * class_3222 users. In the use callbacks, a true script result ends the callback early. Built-in
 * traits such as heal, frost and blink run beside the scripts and share DiscoveryCooldowns.
 * Per-stack data lives in the class_2487 from ScriptRuntime.state, where _ic_charges counts
 * consumable uses and _ic_error blocks starting a use.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ItemTraits;

import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_9334;

public class DiscoveryItem extends class_1792 {
    public DiscoveryItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * This method runs only on the server, for a class_3222 user whose stack has a Discovery.
     * Consumables with a consumable entry return the stack here and never reach super. Other items run their script,
     * ignore its result, apply heal and then call super.
     */
    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        Discovery d = Stacks.definition(stack);
        // When world.field_9236 is true, all Discovery logic is skipped and only super runs.
        if (!world.field_9236 && d != null && user instanceof class_3222 player) {
            // This branch needs both the consumable family and a consumable trait. A
            // consumable-family stack without the trait falls through to the script-and-heal path
            // below.
            if (d.family().equals("consumable") && d.traits() != null && d.traits().consumable() != null) {
                if (!ScriptRuntime.item("on_consume", stack, player, null, 0.05)) {
                    return stack;
                }
                // When method_7337 is true, no charge is counted and the stack is neither shrunk
                // nor marked.
                if (!player.method_7337()) {
                    ItemTraits.Consumable consumable = d.traits().consumable();
                    class_2487 state = ScriptRuntime.state(stack);
                    // _ic_charges holds earlier uses and defaults to 0. With uses() of 3, the
                    // first two consumes store 1 and 2, and the third reaches 3 and takes one
                    // item. A uses() of 1 or less takes an item on every consume.
                    int used = Compat.getInt(state, "_ic_charges", 0) + 1;
                    if (used >= consumable.uses()) {
                        stack.method_7934(1);
                        Optional<class_1799> remainder = Stacks.remainder(consumable.remainder());
                        if (remainder.isPresent()) {
                            // If that item emptied the stack, the remainder becomes the returned
                            // stack. Otherwise it is given to the inventory through method_7398.
                            if (stack.method_7960()) {
                                return remainder.get();
                            }
                            player.method_31548().method_7398(remainder.get());
                        }
                    } else {
                        state.method_10569("_ic_charges", used);
                        // The edited compound must be written back with ScriptRuntime.state(stack,
                        // state), or the count is not kept on the stack.
                        ScriptRuntime.state(stack, state);
                    }
                }
                return stack;
            }
            if (d.program() != null) {
                ScriptRuntime.item("on_consume", stack, player, null, 0.05);
            }
            if (d.has("heal")) {
                player.method_6025(2.0f);
            }
        }
        return super.method_7861(stack, world, user);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        Discovery d = Stacks.definition(stack);
        // Consumable-family stacks only begin the use here through method_6019, and the consume
        // logic runs later in method_7861. A stack whose state holds _ic_error is refused with
        // method_22431 before anything starts.
        if (d != null && d.family().equals("consumable")) {
            if (ScriptRuntime.state(stack).method_10545("_ic_error")) {
                return class_1271.method_22431(stack);
            }
            player.method_6019(hand);
            return class_1271.method_22428(stack);
        }
        // Scripted items outside the food, robot and block families fire on_use. The client side
        // returns method_22427 before any script runs. A false script result on the server falls
        // through to the material checks below.
        if (d != null && d.program() != null && !Set.of("food", "robot", "block").contains(d.family())) {
            if (world.field_9236) {
                return class_1271.method_22427(stack);
            }
            if (ScriptRuntime.item("on_use", stack, (class_3222) player, null, 0.05)) {
                return class_1271.method_22428(stack);
            }
        }
        // Material items with heal or blink share one cooldown. While it runs, the use is refused
        // on both sides.
        if (d != null && d.family().equals("material") && (d.has("heal") || d.has("blink"))) {
            if (DiscoveryCooldowns.active(player, stack)) {
                return class_1271.method_22431(stack);
            }
            boolean used = false;
            if (!world.field_9236) {
                // Heal counts as used only while method_6032 is below method_6063, so a heal
                // material is not used up when that check fails.
                if (d.has("heal") && player.method_6032() < player.method_6063()) {
                    player.method_6025(4.0f);
                    used = true;
                }
                if (d.has("blink")) {
                    // The look vector's vertical part is multiplied by 0 before method_1029. If
                    // method_1027 of the result is 0.5 or less, the loop below never runs and
                    // blink fails.
                    class_243 look = player.method_5720().method_18805(1.0, 0.0, 1.0).method_1029();
                    // Try the farthest free spot first, stepping back towards the player
                    for (int distance = 4; distance >= 1 && look.method_1027() > 0.5; distance--) {
                        // Candidates lie 4, 3, 2, then 1 units along the look vector from
                        // method_19538, and the first one that passes every check is taken.
                        class_243 pos = player.method_19538().method_1019(look.method_1021(distance));
                        class_2338 foot = class_2338.method_49638(pos);
                        // All five checks must pass: method_11952 on foot, method_22340 on foot,
                        // method_8587 on the player's box shifted by the offset, method_26212 on
                        // the block below foot, and method_15769 on the fluid at foot.
                        if (world.method_8621().method_11952(foot) && world.method_22340(foot)
                                && world.method_8587(player, player.method_5829().method_997(pos.method_1020(player.method_19538())))
                                && world.method_8320(foot.method_10074()).method_26212(world, foot.method_10074())
                                && world.method_8316(foot).method_15769()) {
                            // This runs only inside the !world.field_9236 branch, where world is
                            // cast to class_3218.
                            class_3218 serverWorld = (class_3218) world;
                            class_243 origin = player.method_19538();
                            // The origin is saved before method_5859 moves the player. Particles
                            // are spawned at both ends, and the sound plays at the starting block.
                            serverWorld.method_14199(class_2398.field_11214, origin.field_1352, origin.field_1351 + 0.8, origin.field_1350, 24, 0.25, 0.55, 0.25, 0.12);
                            player.method_5859(pos.field_1352, pos.field_1351, pos.field_1350);
                            serverWorld.method_14199(class_2398.field_11214, pos.field_1352, pos.field_1351 + 0.8, pos.field_1350, 24, 0.25, 0.55, 0.25, 0.12);
                            world.method_8396(null, class_2338.method_49638(origin), class_3417.field_14879,
                                    class_3419.field_15248, 0.6f, 1.1f);
                            used = true;
                            break;
                        }
                    }
                }
                // A successful heal or blink starts a 200-tick cooldown and, unless method_7337 is
                // true, takes one item. If both heal and blink succeed, the use still costs one
                // item.
                if (used) {
                    DiscoveryCooldowns.start(player, stack, 200);
                    if (!player.method_7337()) stack.method_7934(1);
                } else if (d.has("blink")) {
                    // The message is sent only when nothing was used and the item has blink. A
                    // failed heal on its own stays silent.
                    NativeApi.message(player, class_2561.method_43470("There is no free space ahead to teleport into."), true);
                }
            }
            // Both sides return method_22427 whether or not anything happened, so these materials
            // never reach super.
            return class_1271.method_22427(stack);
        }
        return super.method_7836(world, player, hand);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1799 stack = context.method_8041();
        Discovery d = Stacks.definition(stack);
        // Non-robot Discovery stacks offer on_use_block to the script, along with the clicked pos,
        // side and hand. A true result returns field_21466. Users that are not class_3222 skip the
        // script.
        if (d != null && !d.family().equals("robot") && context.method_8036() instanceof class_3222 p
                && ScriptRuntime.itemEvent("on_use_block", stack, p, c -> {
                    c.pos = context.method_8037();
                    c.side = context.method_8038();
                    c.hand = context.method_20287();
                })) {
            return class_1269.field_21466;
        }
        if (d != null && d.family().equals("robot")) {
            class_1657 player = context.method_8036();
            class_1937 world = context.method_8045();
            // The robot goes into the block next to the clicked one, offset by the clicked side.
            class_2338 pos = context.method_8037().method_10093(context.method_8038());
            // Placement needs a player, method_8505 on pos, and method_7343 on pos, side and
            // stack. If any of these fails, field_5814 is returned on either side.
            if (player == null || !world.method_8505(player, pos) || !player.method_7343(pos, context.method_8038(), stack)) {
                return class_1269.field_5814;
            }
            if (world.field_9236) {
                return class_1269.field_5812;
            }
            // Every RobotEntity in pos's box inflated by 16 is counted. At 24 or more, placement
            // is refused, matching the message.
            if (world.method_8390(RobotEntity.class, new class_238(pos).method_1014(16.0), robot -> true).size() >= 24) {
                NativeApi.message(player, class_2561.method_43470("There are already 24 creatures nearby. Move farther away before placing another."), true);
                return class_1269.field_5814;
            }
            RobotEntity robot = DrasaFen.ROBOT.method_5883(world);
            if (robot == null) return class_1269.field_5814;
            robot.setDiscovery(d, player.method_5667());
            // scriptState is taken through method_10553 of the stack's script state before the
            // stack is shrunk.
            robot.scriptState = ScriptRuntime.state(stack).method_10553();
            // The robot is centred on pos's block (x + 0.5, z + 0.5), and its yaw is the player's
            // method_36454 plus 180.
            robot.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, player.method_36454() + 180.0f, 0.0f);
            // method_17892 is checked before markDeployed and before the shrink, so a rejected
            // robot costs no item.
            if (!world.method_17892(robot)) return class_1269.field_5814;
            // markDeployed receives method_46651(1) of the stack before method_7934 takes one.
            if (!player.method_7337()) robot.markDeployed(stack.method_46651(1), player.method_5667());
            world.method_8649(robot);
            if (!player.method_7337()) stack.method_7934(1);
            return class_1269.field_21466;
        }
        return super.method_7884(context);
    }

    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        Discovery d = Stacks.definition(stack);
        // Client-side calls, stacks without a Discovery and attackers that are not class_1657
        // return true at once, skipping scripts, traits and method_7970.
        if (d == null || attacker.method_37908().field_9236 || !(attacker instanceof class_1657 player)) return true;
        if (d.program() != null) ScriptRuntime.item("on_hit", stack, (class_3222) player, target, 0.05);
        // Frost and heal share one cooldown check. With both traits, start is called with 60 and
        // then with 100 on the same hit.
        if (!DiscoveryCooldowns.active(player, stack)) {
            if (d.has("frost")) {
                target.method_6092(new class_1293(class_1294.field_5909, 40, 0));
                DiscoveryCooldowns.start(player, stack, 60);
            }
            if (d.has("heal")) {
                player.method_6025(1.0f);
                DiscoveryCooldowns.start(player, stack, 100);
            }
        }
        // method_7970 runs on every server-side player hit of a damageable stack, even while the
        // cooldown blocks the traits.
        if (stack.method_7963()) stack.method_7970(1, attacker, class_1304.field_6173);
        return true;
    }

    @Override
    public float method_58404(class_1799 stack, class_2680 state) {
        // Stacks carrying the class_9334.field_50077 component keep super's value, and only the
        // others use the shape rule below.
        if (stack.method_57826(class_9334.field_50077)) return super.method_58404(stack, state);
        Discovery d = Stacks.definition(stack);
        // An axe shape is tested against class_3481.field_33713 and any other tool shape against
        // field_33715. On a match the value is 3 + power × 0.5, so power 4 gives 5.0.
        return d != null && d.family().equals("tool") && state.method_26164(d.shape().equals("axe") ? class_3481.field_33713 : class_3481.field_33715)
                ? 3.0f + d.power() * 0.5f : super.method_58404(stack, state);
    }

    @Override
    public boolean method_58405(class_1799 stack, class_2680 state) {
        if (stack.method_57826(class_9334.field_50077)) return super.method_58405(stack, state);
        Discovery d = Stacks.definition(stack);
        // Blocks in class_3481.field_49927 give false even when they match the shape tag.
        return d != null && d.family().equals("tool") && !state.method_26164(class_3481.field_49927)
                && state.method_26164(d.shape().equals("axe") ? class_3481.field_33713 : class_3481.field_33715);
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        // A true on_use_entity result returns field_5812 without calling super.
        if (user instanceof class_3222 player && ScriptRuntime.itemEvent("on_use_entity", stack, player, c -> { c.other = target; c.hand = hand; })) {
            return class_1269.field_5812;
        }
        return super.method_7847(stack, user, target, hand);
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        if (user instanceof class_3222 player) {
            // remainingUseTicks reaches the script as c.amount, and super runs afterwards whatever
            // the event returns.
            ScriptRuntime.itemEvent("on_release", stack, player, c -> c.amount = remainingUseTicks);
        }
        super.method_7840(stack, world, user, remainingUseTicks);
    }

    @Override
    public boolean method_7879(class_1799 stack, class_1937 world, class_2680 state, class_2338 pos, class_1309 miner) {
        if (miner instanceof class_3222 player) {
            // on_mine fires before the field_50077 check, so it runs for every class_3222 miner.
            ScriptRuntime.itemEvent("on_mine", stack, player, c -> c.pos = pos);
        }
        if (stack.method_57826(class_9334.field_50077)) {
            return super.method_7879(stack, world, state, pos, miner);
        }
        // Without that component, only the server damages the stack by 1, and only for damageable
        // stacks on blocks whose method_26214 is not 0. True is returned either way.
        if (!world.field_9236 && stack.method_7963() && state.method_26214(world, pos) != 0.0f) {
            stack.method_7970(1, miner, class_1304.field_6173);
        }
        return true;
    }

    @Override
    public int method_7881(class_1799 stack, class_1309 user) {
        Discovery d = Stacks.definition(stack);
        // The consumable's seconds are multiplied by 20 and rounded up, so 1.52 seconds gives
        // ceil(30.4) = 31.
        return d != null && d.traits() != null && d.traits().consumable() != null
                ? (int) Math.ceil(d.traits().consumable().seconds() * 20.0) : super.method_7881(stack, user);
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        Discovery d = Stacks.definition(stack);
        if (d != null && d.traits() != null) {
            // A drink food trait is checked before the consumable animation. Animation strings
            // other than drink and bow map to field_8950.
            if (d.traits().food() != null && d.traits().food().drink()) return class_1839.field_8946;
            if (d.traits().consumable() != null) return switch (d.traits().consumable().animation()) {
                case "drink" -> class_1839.field_8946;
                case "bow" -> class_1839.field_8953;
                default -> class_1839.field_8950;
            };
        }
        return super.method_7853(stack);
    }
}

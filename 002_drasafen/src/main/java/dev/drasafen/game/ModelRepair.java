/*
 * Runs the player commands that rebuild a discovery through the model service and then rewrite the
 * matching stacks the player holds. block, classify and start share the PENDING set, so each
 * player has at most one of those jobs in flight; refresh does not use it. The service call runs
 * asynchronously, and its result is handled inside server.execute, so inventory and block changes
 * happen on the server thread. The player is looked up again by UUID when the result arrives,
 * because they may have left. Each command returns 1 when work was started and 0 when the request
 * was rejected.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.ModelService;
import dev.drasafen.runtime.LivePrograms;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class ModelRepair {
    /**
     * Holds the UUIDs of players with a job in flight. A duplicate add returns false, which
     * rejects a second request until that job's callback removes the mark. Removal runs inside the
     * completion callback, which is a different step from the command that added the mark, hence
     * the concurrent set.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * A held item of family "block" takes precedence over the block being looked at. With complete
     * true, the service authors traits plus a program, and that program is published. With false,
     * only physics traits are authored, and the program each stack already has is kept.
     */
    public static int block(class_3222 player, boolean complete) {
        class_239 hit = player.method_5745(player.method_55754(), 0.0F, false);
        // Only a block hit yields a target; a miss or an entity hit leaves target null, so only
        // the held item can be chosen.
        class_2338 target = hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332
                ? blockHit.method_17777().method_10062() : null;
        Discovery held = Stacks.definition(player.method_6047());
        Discovery selected = held != null && held.family().equals("block") ? held
                : target != null
                && player.method_37908().method_8321(target) instanceof DiscoveryBlock.Data data
                ? data.discovery : null;
        // The second family test is still needed, because a placed DiscoveryBlock can hold a
        // discovery of another family.
        if (selected == null || !selected.family().equals("block")) {
            NativeApi.message(player,
                    class_2561.method_43470("Hold a discovered block or look directly at a placed one."), false);
            return 0;
        }
        // The service receives a copy whose parents are passed through Stacks.withVanillaStats.
        Discovery old = selected.withParents(
                selected.parents().stream().map(Stacks::withVanillaStats).toList());
        // Validation runs before the mark is taken, so rejected requests never occupy the player's
        // slot.
        if (!PENDING.add(player.method_5667())) {
            NativeApi.message(player, class_2561.method_43470("Your discovery is still being updated."), false);
            return 0;
        }
        MinecraftServer server = player.method_37908().method_8503();
        class_3218 world = (class_3218) player.method_37908();
        UUID owner = player.method_5667();
        NativeApi.message(player, class_2561.method_43470(
                (complete ? "Authoring functionality and physics for "
                : "Authoring mining properties for ") + old.readableName() + "…"), false);
        // A throw before the future exists becomes its failure, so the mark is released below.
        CompletableFuture.completedFuture(server).thenCompose(sv -> { ModelService service = GameServices.get(sv);
            return complete ? service.complete(old) : service.physics(old); }).whenComplete((updated, error) ->
                server.execute(() -> {
                    // The mark is released before either branch, so failure and success both free
                    // the player for a new request.
                    PENDING.remove(owner);
                    // This is null when the player has gone offline. In that case only the log
                    // entry or the publish still happens.
                    class_3222 online = server.method_3760().method_14602(owner);
                    if (error != null) {
                        DrasaFen.LOGGER.warn("Block update failed for {}", old.id(), error);
                        if (online != null) {
                            NativeApi.message(online, class_2561.method_43470(
                                    "Could not update the block. Existing items are unchanged."),
                                    false);
                        }
                        return;
                    }
                    // The new program is published, or live copies would swap the previous one back.
                    if (complete) LivePrograms.publish(server, updated);
                    if (online == null) return;
                    // Each slot whose discovery id matches receives the new block traits. The
                    // program changes only in complete mode; otherwise the installed program is
                    // passed back unchanged.
                    for (int index = 0; index < online.method_31548().method_5439(); index++) {
                        class_1799 stack = online.method_31548().method_5438(index);
                        Discovery installed = Stacks.definition(stack);
                        if (installed == null || !installed.id().equals(updated.id())) continue;
                        class_1799 next = Stacks.reclassified(stack, installed
                                .withBlockTraits(updated.blockTraits())
                                .withProgram(complete ? updated.program() : installed.program()));
                        // The original count is copied onto the rebuilt stack, so a stack of 32
                        // stays 32.
                        next.method_7939(stack.method_7947());
                        if (complete) {
                            // The _ic_error entry is dropped from the script state and the state
                            // is written back, since a new program replaces the one that stored
                            // it.
                            class_2487 state = ScriptRuntime.state(next);
                            state.method_10551("_ic_error");
                            ScriptRuntime.state(next, state);
                        }
                        online.method_31548().method_5447(index, next);
                    }
                    // Only the targeted block is changed. It must be at a loaded position, still
                    // hold the same discovery id, and the player must pass the level-2 permission
                    // check or match its placedBy value.
                    if (target != null && world.method_22340(target)
                            && world.method_8321(target) instanceof DiscoveryBlock.Data placed
                            && placed.discovery != null
                            && placed.discovery.id().equals(updated.id())
                            && (online.method_5687(2)
                            || online.method_5845().equals(placed.placedBy))) {
                        placed.discovery = placed.discovery.withBlockTraits(updated.blockTraits());
                        if (complete) {
                            placed.discovery = placed.discovery.withProgram(updated.program());
                            // The _ic_error entry and the module are cleared only when a new
                            // program was installed.
                            placed.scriptState.method_10551("_ic_error");
                            placed.drasafen$setModule(null);
                        }
                        // The block's data is marked changed so the new discovery is saved with
                        // it.
                        placed.method_5431();
                        class_2680 state = world.method_8320(target);
                        // The LIGHT property follows the new luminance; for example, luminance 12
                        // gives a state with LIGHT 12. Flag 3 is used for both the state write and
                        // the listener update with the old and new states.
                        class_2680 next = state.method_11657(DiscoveryBlock.LIGHT,
                                updated.blockTraits().luminance());
                        world.method_8652(target, next, 3);
                        world.method_8413(target, state, next, 3);
                    }
                    // The inventory is marked changed and the open container sends its contents,
                    // so the client sees the replaced stacks.
                    online.method_31548().method_5431();
                    online.field_7512.method_7623();
                    // Complete mode shows the program's instructions when there is a program;
                    // otherwise the message points to the tooltip.
                    NativeApi.message(online, class_2561.method_43470("Updated " + updated.readableName()
                            + ". " + (complete && updated.program() != null
                            ? updated.program().instructions()
                            : "Physical properties are in its tooltip.")
                            + " Other placed copies keep their saved version; "
                            + "pick up and /ic refresh. Previous version backed up."), false);
                }));
        return 1;
    }

    /**
     * Only a held item with no program, outside the block, robot, armor and consumable families,
     * is accepted. On success the result is always published. Every matching inventory stack and
     * the cursor stack are rebuilt through reclassifyStack, and overflow is delivered separately.
     */
    public static int classify(class_3222 player) {
        Discovery held = Stacks.definition(player.method_6047());
        if (held == null || held.program() != null
                || Set.of("block", "robot", "armor", "consumable").contains(held.family())) {
            NativeApi.message(player, class_2561.method_43470(
                    "Hold a legacy handheld item without generated behavior to repair its "
                    + "primary interaction."), false);
            return 0;
        }
        Discovery old = held.withParents(held.parents().stream()
                .map(Stacks::withVanillaStats).toList());
        if (!PENDING.add(player.method_5667())) {
            NativeApi.message(player, class_2561.method_43470("Your item is still being rebuilt."), false);
            return 0;
        }
        MinecraftServer server = player.method_37908().method_8503();
        UUID owner = player.method_5667();
        NativeApi.message(player, class_2561.method_43470("Rebuilding " + old.readableName()
                + " from its ingredients. Its image and identity are kept; equipment stats "
                + "will reflect the inputs."), false);
        // As in block, the pending mark is released on the server thread, where the inventory
        // update runs.
        CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv).classify(old)).whenComplete((updated, error) -> {
            server.execute(() -> {
                PENDING.remove(owner);
                class_3222 online = server.method_3760().method_14602(owner);
                if (error != null) {
                    DrasaFen.LOGGER.error("Could not classify {}", old.id(), error);
                    if (online != null) NativeApi.message(online, class_2561.method_43470(
                            "Could not repair this item's interaction while preserving its "
                            + "properties. Item unchanged."), false);
                    return;
                }
                LivePrograms.publish(server, updated);
                if (online == null) return;
                // Overflow from every matching stack is collected here and delivered once, after
                // all slots are rebuilt.
                List<class_1799> extra = new ArrayList<>();
                for (int index = 0; index < online.method_31548().method_5439(); index++) {
                    class_1799 stack = online.method_31548().method_5438(index);
                    Discovery installed = Stacks.definition(stack);
                    if (installed != null && installed.id().equals(updated.id())) {
                        online.method_31548().method_5447(index,
                                reclassifyStack(stack, updated, extra));
                    }
                }
                // The stack carried on the container cursor is not part of the inventory loop, so
                // it is checked and replaced on its own.
                class_1799 cursor = online.field_7512.method_34255();
                Discovery carried = Stacks.definition(cursor);
                if (carried != null && carried.id().equals(updated.id())) {
                    online.field_7512.method_34254(
                            reclassifyStack(cursor, updated, extra));
                }
                // Each overflow stack goes through WishRitual.deliver with this reason, rather
                // than into the inventory.
                extra.forEach(stack -> WishRitual.deliver(server, online.method_5667(),
                        stack, "model repair completed during dream"));
                online.method_31548().method_5431();
                online.field_7512.method_7623();
                NativeApi.message(online, class_2561.method_43470("Interaction and equipment stats rebuilt: "
                        + Stacks.familyName(updated.family()) + ". Inventory copies and future "
                        + "crafts use them; the artwork is kept."), false);
            });
        });
        return 1;
    }

    /**
     * Splits the old count across stacks no larger than the rebuilt item's limit. For example, 64
     * old items with a limit of 16 give a returned stack of 16 and three extra stacks of 16. With
     * a count of 1 and a limit of 1, nothing is added to extra.
     */
    private static class_1799 reclassifyStack(class_1799 old, Discovery updated,
            List<class_1799> extra) {
        class_1799 rebuilt = Stacks.reclassified(old, updated);
        // The rebuilt item may have a smaller maximum stack size; every overflow returns as its own item.
        int limit = rebuilt.method_7914();
        int remaining = old.method_7947();
        rebuilt.method_7939(Math.min(limit, remaining));
        remaining -= rebuilt.method_7947();
        while (remaining > 0) {
            int count = Math.min(limit, remaining);
            // Each extra is a fresh copy of the rebuilt stack carrying count items, so all pieces
            // share one definition.
            extra.add(rebuilt.method_46651(count));
            remaining -= count;
        }
        return rebuilt;
    }

    /**
     * Armor is turned away to /ic improve. Unlike the other jobs, the result is neither published
     * nor reclassified; only the encoded discovery stored on matching stacks is replaced.
     */
    public static int start(class_3222 player) {
        Discovery old = Stacks.definition(player.method_6047());
        if (old == null) {
            NativeApi.message(player,
                    class_2561.method_43470("Hold a discovery to rebuild its model."), false);
            return 0;
        }
        if (old.family().equals("armor")) {
            NativeApi.message(player, class_2561.method_43470(
                    "Use /ic improve <feedback> to refine worn armor."), false);
            return 0;
        }
        if (!PENDING.add(player.method_5667())) {
            NativeApi.message(player, class_2561.method_43470("Your model is still being rebuilt."), false);
            return 0;
        }

        MinecraftServer server = player.method_37908().method_8503();
        UUID owner = player.method_5667();
        NativeApi.message(player, class_2561.method_43470(
                "Rebuilding " + old.readableName() + ". Its name, abilities and quantity are kept."),
                false);
        CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv).remodel(old)).whenComplete((updated, error) -> {
            server.execute(() -> {
                PENDING.remove(owner);
                class_3222 online = server.method_3760().method_14602(owner);
                if (error != null) {
                    DrasaFen.LOGGER.error("Could not rebuild model {}", old.id(), error);
                    if (online != null) NativeApi.message(online, class_2561.method_43470(
                            "Could not rebuild the model. Your item is unchanged."), false);
                    return;
                }
                if (online == null) return;

                for (int index = 0; index < online.method_31548().method_5439(); index++) {
                    class_1799 stack = online.method_31548().method_5438(index);
                    Discovery installed = Stacks.definition(stack);
                    if (installed == null || !installed.id().equals(updated.id())) continue;
                    // The compound is taken from the stack's custom data and edited. A new
                    // component is then built from it and stored, so the change lands on the
                    // stack.
                    class_2487 data = stack.method_57824(class_9334.field_49628).method_57461();
                    data.method_10582("discovery", DiscoveryCodec.encode(updated));
                    stack.method_57379(class_9334.field_49628, class_9279.method_57456(data));
                }
                online.method_31548().method_5431();
                online.field_7512.method_7623();
                NativeApi.message(online, class_2561.method_43470(
                        "Model rebuilt. Inventory copies and future crafts use the new "
                        + "appearance. Pick up placed copies and run /ic refresh to update them."),
                        false);
            });
        });
        return 1;
    }

    /**
     * Takes no pending mark. The saved discovery is read from the catalog by the id of the held
     * item, and its art, program and block traits are applied to every matching stack while the
     * count is kept.
     */
    public static int refresh(class_3222 player) {
        MinecraftServer server = player.method_37908().method_8503();
        UUID owner = player.method_5667();
        Discovery held = Stacks.definition(player.method_6047());
        if (held == null) {
            NativeApi.message(player, class_2561.method_43470("Hold a discovery to load its saved appearance."),
                    false);
            return 0;
        }
        // The catalog read goes through inspect, which returns a future. A thrown error or a
        // missing entry both lead to the failure message.
        GameServices.get(server).inspect(() -> GameServices.get(server).catalog.get(held.id()))
                .whenComplete((saved, error) -> server.execute(() -> {
                    class_3222 online = server.method_3760().method_14602(owner);
                    if (online == null) return;
                    if (error != null || saved == null) {
                        NativeApi.message(online,
                                class_2561.method_43470("Could not load the saved model."), false);
                        return;
                    }
                    for (int index = 0; index < online.method_31548().method_5439(); index++) {
                        class_1799 stack = online.method_31548().method_5438(index);
                        Discovery installed = Stacks.definition(stack);
                        if (installed == null || !installed.id().equals(saved.id())) continue;
                        class_1799 refreshed = Stacks.reclassified(stack, installed
                                .withArt(saved.art()).withProgram(saved.program())
                                .withBlockTraits(saved.blockTraits()));
                        refreshed.method_7939(stack.method_7947());
                        class_2487 script = ScriptRuntime.state(refreshed);
                        // As in block, a stale _ic_error entry is removed, because the program may
                        // have changed.
                        script.method_10551("_ic_error");
                        ScriptRuntime.state(refreshed, script);
                        online.method_31548().method_5447(index, refreshed);
                    }
                    online.method_31548().method_5431();
                    online.field_7512.method_7623();
                    NativeApi.message(online, class_2561.method_43470(
                            "Saved appearance, behavior and block physics applied."), false);
                }));
        return 1;
    }
}

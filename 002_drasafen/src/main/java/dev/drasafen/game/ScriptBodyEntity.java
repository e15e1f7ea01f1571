/*
 * Server-side scripted body that carries a program definition as a synchronized item stack, with
 * script state kept in NBT and client-visible visual settings (role, item, copy-source flag,
 * velocity alignment). configure seeds it from a Discovery and an owner. Each server update swaps
 * in the latest live program version, discards the body once it outlives its owner or limits, runs
 * on_body_tick, then moves it along its velocity and calls on_body_collision on a hit. The
 * Discovery is cached from the stack and dropped when that stack entry changes; save and load
 * round-trip every synchronized value and re-check role and visual item.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.LivePrograms;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3856;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/** A live program body. Its script state is kept as NBT data. */
public final class ScriptBodyEntity extends class_1676 implements class_3856, BehaviorHost {
    /** Module attached by the behavior runtime. */
    private Object javaModule;

    @Override public Object drasafen$getModule() { return javaModule; }
    @Override public void drasafen$setModule(Object module) { javaModule = module; }

    /**
     * All five keys are registered against this class; ITEM holds the stack that discovery()
     * resolves the program from, and a change to it clears the cache in method_5674.
     */
    private static final class_2940<class_1799> ITEM = class_2945.method_12791(
        ScriptBodyEntity.class,
        class_2943.field_13322);
    private static final class_2940<String> VISUAL_ROLE = class_2945.method_12791(
        ScriptBodyEntity.class,
        class_2943.field_13326);
    private static final class_2940<Boolean> COPY_SOURCE = class_2945.method_12791(
        ScriptBodyEntity.class,
        class_2943.field_13323);
    private static final class_2940<class_1799> VISUAL_ITEM = class_2945.method_12791(
        ScriptBodyEntity.class,
        class_2943.field_13322);
    private static final class_2940<Boolean> VELOCITY_ALIGNED = class_2945.method_12791(
        ScriptBodyEntity.class,
        class_2943.field_13323);
    /**
     * Script-owned state; keys prefixed _ic_ are runtime flags: configure strips them from its
     * input, and _ic_error after on_body_tick discards the body.
     */
    public final class_2487 scriptState = new class_2487();

    private Discovery discovery;
    /** Current physical collision for the callback; null outside a collision callback. */
    public class_239 contact;
    /**
     * Set only just before on_body_collision; unlike contact they are not reset afterwards, so
     * they keep the last hit's values.
     */
    public class_243 incoming = class_243.field_1353, normal = class_243.field_1353;

    public ScriptBodyEntity(class_1299<? extends ScriptBodyEntity> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    /**
     * Defaults: empty stacks, role "projectile", copy-source on, alignment off; loading falls back
     * to the same values.
     */
    @Override protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(ITEM, class_1799.field_8037);
        builder.method_56912(VISUAL_ROLE, "projectile");
        builder.method_56912(COPY_SOURCE, true);
        builder.method_56912(VISUAL_ITEM, class_1799.field_8037);
        builder.method_56912(VELOCITY_ALIGNED, false);
    }

    @Override public class_1799 method_7495() { return method_5841().method_12789(ITEM); }
    @Override public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        // Drop the cached Discovery whenever the synchronized stack changes.
        if (ITEM.equals(data)) discovery = null;
    }

    /**
     * Resolves lazily through Stacks.definition; a null result is not cached, so each call retries
     * until the stack holds a definition.
     */
    public Discovery discovery() {
        if (discovery == null) discovery = Stacks.definition(method_7495());
        return discovery;
    }

    /**
     * Allows 1 to 48 characters from lowercase letters, digits and _ . : -; "spark:blue" passes,
     * "Spark" throws. Loading uses the same pattern but falls back to "projectile" instead of
     * throwing.
     */
    public static String checkedVisualRole(String role) {
        if (role == null || !role.matches("[a-z0-9_.:-]{1,48}")) {
            throw new IllegalArgumentException("Visual role must be 1..48 lowercase letters, digits or _ . : -");
        }
        return role;
    }
    public String visualRole() { return method_5841().method_12789(VISUAL_ROLE); }
    /**
     * Setting a role or item clears COPY_SOURCE; no setter turns it back on, only loading can.
     */
    public void setVisualRole(String role) {
        method_5841().method_12778(VISUAL_ROLE, checkedVisualRole(role));
        method_5841().method_12778(COPY_SOURCE, false);
    }
    public boolean copiesSourceVisual() { return method_5841().method_12789(COPY_SOURCE); }
    public class_1799 visualItem() { return method_5841().method_12789(VISUAL_ITEM).method_7972(); }

    public void setVisualItem(class_1799 stack) {
        method_5841().method_12778(VISUAL_ITEM, checkedVisualItem(stack));
        method_5841().method_12778(COPY_SOURCE, false);
    }

    /**
     * Null or empty input becomes the empty stack. Otherwise the count-1 stack is rejected when it
     * resolves to a program definition, is one of DrasaFen.ITEMS, or its saved form exceeds 8192
     * characters; both checks throw the same message.
     */
    private class_1799 checkedVisualItem(class_1799 source) {
        if (source == null || source.method_7960()) return class_1799.field_8037;
        class_1799 stored = source.method_46651(1);
        if (Stacks.definition(stored) != null || DrasaFen.ITEMS.containsValue(stored.method_7909())) {
            throw new IllegalArgumentException("Visual item must be a non-discovery item with at most 8192 encoded characters");
        }
        if (NativeApi.saveStack(stored, method_56673()).toString().length() > 8192) {
            throw new IllegalArgumentException("Visual item must be a non-discovery item with at most 8192 encoded characters");
        }
        return stored;
    }

    public boolean velocityAligned() { return method_5841().method_12789(VELOCITY_ALIGNED); }
    public void setVelocityAligned(boolean aligned) { method_5841().method_12778(VELOCITY_ALIGNED, aligned); }

    /**
     * The input state is merged into scriptState, then each _ic_ key that came from the input is
     * removed, so a supplied _ic_error has no effect; _ic_ keys already in scriptState stay.
     */
    public void configure(Discovery discovery, class_3222 owner, class_2487 state) {
        this.discovery = discovery;
        method_5841().method_12778(ITEM, Stacks.create(discovery));
        method_7432(owner);
        scriptState.method_10543(state);
        for (String key : state.method_10541()) if (key.startsWith("_ic_")) scriptState.method_10551(key);
    }

    /**
     * True only for that exact player object and a resolvable program whose id equals id; with no
     * program it never matches.
     */
    boolean ownedBy(class_3222 player, String id) {
        return method_24921() == player && discovery() != null && discovery().id().equals(id);
    }
    /**
     * Scales by 0.05, the inverse of the ×20 used for incoming, so (20,0,0) becomes (1,0,0) per
     * update.
     */
    void velocity(class_243 value) { method_18799(value.method_1021(0.05)); field_6007 = true; }

    @Override public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        // Switch to the latest version of the program when it has changed.
        Discovery latest = LivePrograms.current((class_3218) method_37908(), discovery());
        // Compared by reference: any different instance counts as a new version, which rewrites
        // ITEM and clears _ic_error so the new version gets to run.
        if (latest != discovery()) {
            discovery = latest;
            method_5841().method_12778(ITEM, Stacks.create(latest));
            scriptState.method_10551("_ic_error");
        }
        // Discard on any of: more than 600 updates of age, owner not a live class_3222 per
        // method_5805, method_14239 true, owner in another world, squared distance above 4096 (64
        // blocks), or no program.
        if (this.field_6012 > 600 || !(method_24921() instanceof class_3222 owner) || !owner.method_5805()
                || owner.method_14239() || owner.method_37908() != method_37908()
                || method_5858(owner) > 64 * 64 || this.discovery() == null) {
            method_31472();
            return;
        }

        ScriptRuntime.body("on_body_tick", this, owner, null);
        // on_body_tick may have discarded the body; stop before moving it.
        if (method_31481()) return;
        if (scriptState.method_10545("_ic_error")) { method_31472(); return; }

        class_243 travel = method_18798();
        // Squared speed under 1e-10 counts as stationary: no move and no hit test.
        if (travel.method_1027() < 1e-10) return;
        // The hit test skips the owner and every script body; method_26958 filters the rest.
        class_239 movement = class_1675.method_49997(this, entity ->
            entity != method_24921() && !(entity instanceof ScriptBodyEntity) && method_26958(entity));
        // Nothing hit: advance by the full velocity.
        if (movement.method_17783() == class_239.class_240.field_1333) { method_33574(method_19538().method_1019(travel)); return; }

        this.contact = movement;
        // Reported in blocks per second.
        this.incoming = travel.method_1021(20.0);
        // Block hit uses the struck face's direction; entity hit uses the reversed travel
        // direction.
        this.normal = movement instanceof class_3965 block
            ? class_243.method_24954(block.method_17780().method_10163()) : travel.method_1029().method_1021(-1);
        // Placed 0.02 off the hit point along normal, then stopped before the callback runs.
        method_33574(movement.method_17784().method_1019(normal.method_1021(0.02)));
        velocity(class_243.field_1353);
        // Only class_1309 targets are passed; block hits and other entities give null.
        class_1309 entity = movement instanceof class_3966 hit && hit.method_17782() instanceof class_1309 living
            ? living : null;
        ScriptRuntime.body("on_body_collision", this, owner, entity);
        this.contact = null;
    }

    @Override protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // An empty stack is not written; loading treats a missing entry as empty.
        if (!method_7495().method_7960()) nbt.method_10566("Item", NativeApi.saveStack(method_7495(), method_56673()));
        nbt.method_10566("ScriptState", scriptState);
        nbt.method_10569("ScriptAge", this.field_6012);
        nbt.method_10582("VisualRole", visualRole());
        nbt.method_10556("CopySourceVisual", copiesSourceVisual());
        nbt.method_10556("VelocityAligned", velocityAligned());
        class_1799 visual = visualItem();
        if (!visual.method_7960()) nbt.method_10566("VisualItem", NativeApi.saveStack(visual, method_56673()));
    }

    @Override protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        method_5841().method_12778(ITEM, NativeApi.parseStack(method_56673(), nbt.method_10562("Item"))
                .orElse(class_1799.field_8037));
        // Cleared so discovery() re-resolves from the loaded stack.
        discovery = null;
        scriptState.method_10543(nbt.method_10562("ScriptState"));
        this.field_6012 = Compat.getInt(nbt, "ScriptAge", 0);
        String role = Compat.getString(nbt, "VisualRole", "");
        method_5841().method_12778(VISUAL_ROLE, role.matches("[a-z0-9_.:-]{1,48}") ? role : "projectile");
        method_5841().method_12778(COPY_SOURCE, Compat.getBoolean(nbt, "CopySourceVisual", true));
        method_5841().method_12778(VELOCITY_ALIGNED, Compat.getBoolean(nbt, "VelocityAligned", false));
        // A stored visual item that now fails checkedVisualItem loads as empty instead of aborting
        // the load.
        try {
            class_1799 visual = NativeApi.parseStack(method_56673(), nbt.method_10562("VisualItem"))
                    .orElse(class_1799.field_8037);
            method_5841().method_12778(VISUAL_ITEM, checkedVisualItem(visual));
        } catch (IllegalArgumentException invalid) { method_5841().method_12778(VISUAL_ITEM, class_1799.field_8037); }
    }
}

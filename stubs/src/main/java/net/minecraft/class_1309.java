// Stand-in for Minecraft's living entity (intermediary class_1309); not the real game. Adds health, attributes,
// status effects, equipment and death.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public class class_1309 extends class_1297 {
    private final Map<class_6880<class_1320>, class_1324> attributes = new LinkedHashMap<>();
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    private float absorption;
    private class_1309 attacker;
    private int attackedAt;
    protected class_1657 field_6258;
    public int field_6235;
    public int field_6213;
    public final class_8080 field_42108 = new class_8080();

    public class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        class_5132.class_5133 defaults = FabricDefaultAttributeRegistry.ATTRIBUTES.get(type);
        class_5132 container = (defaults != null ? defaults : type == class_1299.field_6097 ? class_1657.method_26956() : method_26827()).method_26866();
        container.values().forEach((attribute, base) -> { class_1324 i = new class_1324(attribute, x -> {}); i.method_6192(base); attributes.put(attribute, i); });
        health = method_6063();
    }

    /** The attributes every living entity has. */
    public static class_5132.class_5133 method_26827() {
        return new class_5132.class_5133().method_26868(class_5134.field_23716, 20).method_26868(class_5134.field_23718, 0)
                .method_26868(class_5134.field_23719, 0.7).method_26868(class_5134.field_23724, 0).method_26868(class_5134.field_23725, 0);
    }

    public class_1324 method_5996(class_6880<class_1320> attribute) { return attributes.get(attribute); }
    public double method_26825(class_6880<class_1320> attribute) { class_1324 i = attributes.get(attribute); return i == null ? 0 : i.method_6194(); }

    // Health
    public float method_6032() { return health; }
    public void method_6033(float value) { health = Math.max(0, Math.min(value, method_6063())); }
    public float method_6063() { return (float) method_26825(class_5134.field_23716); }
    public void method_6025(float amount) { if (health > 0) method_6033(health + amount); }
    public float method_6067() { return absorption; }
    public void method_6073(float value) { absorption = Math.max(0, value); }
    public boolean method_29504() { return health <= 0; }
    @Override public boolean method_5805() { return super.method_5805() && health > 0; }

    /** Takes the damage (absorption first) unless a listener refuses it; death follows at zero health unless a listener refuses it. */
    @Override public boolean method_5643(class_1282 source, float amount) {
        if (method_37908() == null || method_37908().field_9236 || method_29504() || method_5655()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (source.method_5529() instanceof class_1309 by) { attacker = by; attackedAt = field_6012; if (by instanceof class_1657 p) field_6258 = p; }
        // Only absorption soaks damage in this stub; the game also applies armour, effect and
        // enchantment reductions and a short immunity after each hit.
        float left = amount - absorption;
        absorption = Math.max(0, absorption - amount);
        if (left > 0) method_6033(health - left);
        field_6235 = 10;
        if (method_29504() && !ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount) && health <= 0)
            method_6033(1);
        if (method_29504()) method_6078(source);
        return true;
    }

    /** Death: drops the loot, tells the server's death listeners and leaves the world. */
    public void method_6078(class_1282 source) {
        method_16080(method_37908() instanceof class_3218 w ? w : null, source);
        if (method_37908() instanceof class_3218) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        method_5650(class_5529.field_26998);
    }

    /** Drops: on the server, the loot (a killing player is passed on). */
    protected void method_16080(class_3218 world, class_1282 source) { if (world != null) method_16077(source, field_6258 != null); }

    protected void method_16077(class_1282 source, boolean causedByPlayer) {}

    public class_1309 method_6065() { return attacker; }
    public int method_6117() { return attackedAt; }

    // Effects
    public Collection<class_1293> method_6026() { return new ArrayList<>(effects.values()); }
    public boolean method_6049(class_1293 effect) { return true; }
    public boolean method_37222(class_1293 effect, class_1297 source) { return method_6092(effect); }

    /** Pushed away from (x, z) by the strength. */
    public void method_6005(double strength, double x, double z) {
        strength *= 1 - method_26825(class_5134.field_23718);
        if (strength <= 0) return;
        class_243 push = new class_243(x, 0, z).method_1029().method_1021(strength);
        class_243 v = method_18798();
        method_18800(v.field_1352 / 2 - push.field_1352, method_24828() ? Math.min(0.4, v.field_1351 / 2 + strength) : v.field_1351, v.field_1350 / 2 - push.field_1350);
    }

    public boolean method_6092(class_1293 effect) {
        if (!method_6049(effect)) return false;
        // A new effect of a kind already present simply replaces the old one here; the game
        // instead upgrades the existing effect.
        effects.put(effect.method_5579(), effect);
        return true;
    }
    public boolean method_6012() { boolean any = !effects.isEmpty(); effects.clear(); return any; }

    // Equipment
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_5998(class_1268 hand) { return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171); }
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }
    public class_1799 method_6079() { return method_5998(class_1268.field_5810); }
    /**
     * This always answers field_6183, so a hand set through method_5937 is never reported; the
     * game's mobs report the hand they were given.
     */
    public class_1306 method_6068() { return class_1306.field_6183; }
    public void method_6019(class_1268 hand) {}
    public boolean method_6115() { return false; }
    public boolean method_6128() { return false; }
    public boolean method_6113() { return false; }
    private float bodyYaw;
    private float headYaw;
    public void method_5636(float yaw) { bodyYaw = yaw; }
    public void method_5847(float yaw) { headYaw = yaw; }
    /**
     * Only the worlds are compared here; the game also casts a ray between the eyes and fails when
     * blocks are in the way.
     */
    public boolean method_6057(class_1297 other) { return method_37908() == other.method_37908(); }

    public class_4048 method_55694(class_4050 pose) { return method_5864().method_18386(); }

    // Movement
    @Override public void method_5773() {
        super.method_5773();
        if (field_6235 > 0) field_6235--;
        if (method_29504()) field_6213++;
        effects.values().removeIf(e -> !e.tick());
        method_6007();
    }

    public void method_6007() { method_6091(class_243.field_1353); }

    /**
     * This does nothing in the stub, so living entities get no gravity, friction or steered
     * movement; the game's version moves the entity.
     */
    public void method_6091(class_243 input) {}

    public void method_29242(boolean flutter) {}

    /**
     * Only health is saved here; the game also writes absorption, effects, attributes, and the
     * hurt and death times.
     */
    @Override protected void method_5652(class_2487 nbt) { nbt.method_10548("Health", health); }
    @Override protected void method_5749(class_2487 nbt) { if (nbt.method_10545("Health")) health = nbt.method_10583("Health"); }
}

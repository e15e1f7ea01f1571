// Stand-in for Minecraft's entity (intermediary class_1297); not the real game. Has a type, a world, a position,
// motion, rotation, tags, tracked data and riders; ticking moves it by its motion.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final class_1299<?> type;
    private class_1937 world;
    private final int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private boolean sneaking;
    private boolean customNameVisible;
    private class_2561 customName;
    private int fireTicks;
    private int frozenTicks;
    private int air = 300;
    private class_5529 removal;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    protected final class_2945 field_6011;
    public int field_6012;
    public boolean field_6007;
    public float field_6017;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        field_6011 = builder.method_56911();
    }

    protected void method_5693(class_2945.class_9222 builder) {}

    /** Called when a tracked value changes. */
    public void method_5674(class_2940<?> data) {}

    public class_2945 method_5841() { return field_6011; }
    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return world; }
    public void method_5866(class_1937 world) { this.world = world; }
    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_5455 method_56673() { return world.method_30349(); }
    public class_5819 method_59922() { return world.method_8409(); }

    // Position, motion and rotation
    public class_243 method_19538() { return pos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public class_2338 method_24515() { return class_2338.method_49638(pos); }
    public class_1923 method_31476() { return new class_1923(method_24515()); }
    public void method_5814(double x, double y, double z) { pos = new class_243(x, y, z); }
    public void method_33574(class_243 p) { pos = p; }
    public void method_5859(double x, double y, double z) { method_5814(x, y, z); }
    public void method_5808(double x, double y, double z, float yaw, float pitch) { method_5814(x, y, z); this.yaw = yaw; this.pitch = pitch; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { velocity = v; }
    public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); }
    public boolean method_24828() { return onGround; }
    public float method_5751() { return method_18381() * 0.85f; }
    protected float method_18381() { return type.method_18386().comp_2186(); }
    public class_243 method_33571() { return pos.method_1031(0, method_5751(), 0); }

    /** The unit vector the entity looks along. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        return new class_243(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public class_238 method_5829() {
        float w = type.method_18386().comp_2185() / 2;
        return new class_238(pos.field_1352 - w, pos.field_1351, pos.field_1350 - w, pos.field_1352 + w, pos.field_1351 + method_18381(), pos.field_1350 + w);
    }

    public class_9066 method_56072() { return new class_9066(method_18381()); }

    /**
     * Does nothing here; the game's entity recomputes its dimensions and bounding box.
     */
    public void method_18382() {}

    /** Moves by the vector; a part that would enter a solid block is dropped, and landing stops the fall. */
    public void method_5784(class_1313 type, class_243 movement) {
        // Here each part moves whole or not at all, vertical before horizontal; the game's entity
        // clips movement against colliding boxes and can step up.
        class_243 up = new class_243(0, movement.field_1351, 0), across = new class_243(movement.field_1352, 0, movement.field_1350);
        if (fits(up)) { pos = pos.method_1019(up); onGround = false; }
        else { if (movement.field_1351 < 0) onGround = true; velocity = new class_243(velocity.field_1352, 0, velocity.field_1350); }
        if (fits(across)) pos = pos.method_1019(across);
        else velocity = new class_243(0, velocity.field_1351, 0);
    }

    private boolean fits(class_243 move) {
        return world == null || move.equals(class_243.field_1353) || world.method_8587(this, method_5829().method_989(move.field_1352, move.field_1351, move.field_1350));
    }

    public double method_5858(class_1297 other) { return pos.method_1025(other.pos); }
    public double method_5707(class_243 p) { return pos.method_1025(p); }
    public double method_5649(double x, double y, double z) { return pos.method_1025(new class_243(x, y, z)); }

    /** Moves the entity to the world and place; false when it cannot go there. */
    public boolean method_48105(class_3218 target, double x, double y, double z, Set<?> flags, float yaw, float pitch) {
        // flags are ignored and the move always succeeds here; the game's teleport applies
        // relative position flags.
        if (target != world) {
            if (world != null) world.removeEntity(this);
            world = target;
            target.method_8649(this);
        }
        method_5808(x, y, z, yaw, pitch);
        return true;
    }

    /** The block or miss along the look direction up to the distance. */
    public class_239 method_5745(double distance, float tickDelta, boolean fluids) {
        // tickDelta and fluids are ignored and the fluid mode is fixed; the game's entity
        // interpolates the eye and look direction by tickDelta.
        class_243 start = method_33571();
        return world.method_17742(new class_3959(start, start.method_1019(method_5720().method_1021(distance)), class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
    }

    // Life
    /** Ages the entity; all but players (whose clients move them) fall and move by their motion. */
    public void method_5773() {
        field_6012++;
        // Fire only counts down here; it deals no damage.
        if (fireTicks > 0) fireTicks--;
        if (this instanceof class_1657 || noGravity && velocity.equals(class_243.field_1353)) return;
        // Every non-player entity falls here, gaining 0.04 downward speed and keeping 98% of its
        // motion each tick; the game's base entity leaves gravity and movement to subclasses.
        if (!noGravity) velocity = velocity.method_1031(0, -0.04, 0);
        method_5784(class_1313.field_6308, velocity);
        velocity = velocity.method_18805(0.98, 0.98, 0.98);
    }

    public boolean method_5805() { return removal == null; }
    public boolean method_31481() { return removal != null; }
    public void method_5650(class_5529 reason) {
        if (removal != null) return;
        removal = reason;
        method_5772();
        if (world != null) world.removeEntity(this);
    }
    public void method_31472() { method_5650(class_5529.field_26999); }
    public void method_5768() { method_5650(class_5529.field_26998); }
    public boolean method_5643(class_1282 source, float amount) { return false; }

    public boolean method_7325() { return false; }
    public boolean method_5655() { return invulnerable; }
    public void method_5684(boolean value) { invulnerable = value; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean value) { noGravity = value; }
    public void method_5834(boolean value) { glowing = value; }
    public boolean method_5715() { return sneaking; }
    public boolean method_20232() { return false; }
    public boolean method_5809() { return fireTicks > 0; }
    public void method_5646() { fireTicks = 0; }
    public int method_20802() { return fireTicks; }
    public void method_20803(int ticks) { fireTicks = ticks; }
    public int method_32312() { return frozenTicks; }
    public void method_32317(int ticks) { frozenTicks = ticks; }
    public int method_5669() { return air; }
    public void method_5855(int value) { air = value; }
    public boolean method_5863() { return method_5805(); }
    public boolean method_49108() { return false; }
    /**
     * False even for level 0 here; the game's entity compares against its permission level, 0 by
     * default, so level 0 passes.
     */
    public boolean method_5687(int level) { return false; }

    // Names and tags
    public class_2561 method_5477() { return customName != null ? customName : type.method_5897(); }
    public class_2561 method_5476() { return method_5477(); }
    public String method_5820() { return method_5477().getString(); }
    public void method_5665(class_2561 name) { customName = name; }
    public void method_5880(boolean visible) { customNameVisible = visible; }
    public Set<String> method_5752() { return tags; }
    public boolean method_5780(String tag) { return tags.add(tag); }
    public boolean method_5738(String tag) { return tags.remove(tag); }

    // Riding
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public boolean method_5782() { return !passengers.isEmpty(); }
    public class_1297 method_31483() { return passengers.isEmpty() ? null : passengers.get(0); }
    public class_1309 method_5642() { return null; }
    public boolean method_5804(class_1297 target) {
        if (target == this || target == vehicle) return false;
        method_5848();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }
    public void method_5848() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void method_5772() { for (class_1297 p : List.copyOf(passengers)) p.method_5848(); }
    public class_243 method_52538(class_1297 passenger) { return pos.method_1031(0, method_18381(), 0); }

    /** Drops a stack as an item entity at the entity's feet. */
    public class_1542 method_5775(class_1799 stack) {
        if (stack.method_7960() || world == null || world.field_9236) return null;
        class_1542 item = new class_1542(world, pos.field_1352, pos.field_1351, pos.field_1350, stack);
        world.method_8649(item);
        return item;
    }

    // Saving
    protected void method_5652(class_2487 nbt) {}
    protected void method_5749(class_2487 nbt) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + method_5820() + " #" + id + " " + pos + "]"; }

    public enum class_5529 { field_26998, field_26999, field_27000, field_27001, field_27002 }
}

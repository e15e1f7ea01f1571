/*
 * Runs a crafted creature whose design travels as an encoded text entry of synced entity data and
 * is decoded lazily into a cached Discovery. That Discovery sets the creature's collision size,
 * seat position, driven movement and scripted hooks. Each server tick first swaps in any newer
 * live program, then runs the program's tick hook, then the base AI. Creatures without a program
 * fall back to built-in follow, gather, heal and garden traits, checked once every 20 ticks at an
 * offset taken from the entity id. Saving and loading carry the design, owner, cargo, script state
 * and a death flag; that flag and the remembered placement item gate pickup, death handling and
 * the early self-removal refund.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.MobTraits;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;
import dev.drasafen.runtime.RuntimeBudget;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1277;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1355;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1937;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8567;

/** A crafted creature. The discovery is synced to clients as entity data. */
public class RobotEntity extends class_1314 implements BehaviorHost {
	/**
	 * Opaque slot behind the drasafen$ accessors; this class only stores and returns it.
	 */
	private Object javaModule;
	public Object drasafen$getModule() { return javaModule; }
	public void drasafen$setModule(Object m) { javaModule = m; }
	/**
	 * Tracked string holding the DiscoveryCodec encoding; a blank value means no design, and
	 * discovery() then returns null.
	 */
	private static final class_2940<String> CONTENT =
			class_2945.method_12791(RobotEntity.class, class_2943.field_13326);
	/**
	 * Decoded copy of CONTENT; null means not decoded yet or invalidated, and discovery() refills
	 * it on demand.
	 */
	private Discovery cached;
	/**
	 * Owning player's UUID, or null; it gates owner pickup, scripted interaction for non-Java
	 * programs, the tick hook and every built-in trait.
	 */
	private java.util.UUID owner;
	/**
	 * Saved under ic_script. Keys starting with _ic_ are used here: _ic_error is cleared when the
	 * program changes, and _ic_pickup_health carries health through a pickup.
	 */
	public class_2487 scriptState = new class_2487();
	/**
	 * driveSpeed and driveTurn come from drive() and are zeroed at the start of each server tick
	 * that has a program, so a caller must drive every tick; driven tells travel whether a
	 * Java-behaviour creature was driven this tick.
	 */
	public float inputForward, inputStrafe; public boolean inputPrimary, inputSecondary, inputJump; public long inputAt = -100L; private double driveSpeed, driveTurn; private boolean driven;
	/**
	 * Nine slots filled by the gather trait, saved under "cargo" and emptied into the world on
	 * pickup and on death.
	 */
	private final class_1277 cargo = new class_1277(9);
	/** The object item spent on a brand-new placement. Empty for spawned
	 * or restored creatures. */
	private class_1799 deployedFrom = class_1799.field_8037;
	/**
	 * Player who receives the refunded placement item.
	 */
	private java.util.UUID deployedBy;
	/**
	 * Set once by death or pickup and saved, so death handling, pickup and the refund cannot run
	 * again, even after a reload.
	 */
	private boolean deathProcessed;
	/** How long a new placement can self-remove and still recover its exact item. */
	private static final int SELF_REMOVAL_REFUND_TICKS = 20;
	public RobotEntity(class_1299<? extends class_1314> type, class_1937 world) { super(type, world); method_5971(); }
	/** Remembers the one item instance that created this entity. */
	public void markDeployed(class_1799 spent, java.util.UUID player) { deployedFrom = spent; deployedBy = player; }
	/**
	 * Refunds only when all hold: the removal reason is the checked one, neither death nor pickup
	 * has run, a placement item is remembered, the age is below 20 and this is the server. Removal
	 * at tick 19 refunds; at tick 20 it does not. The field is cleared before use so a second call
	 * finds it empty.
	 */
	@Override public void method_5650(class_1297.class_5529 reason) {
		if (reason == class_1297.class_5529.field_26999 && !deathProcessed && !deployedFrom.method_7960()
				&& field_6012 < SELF_REMOVAL_REFUND_TICKS && method_37908() instanceof class_3218 world) {
			class_1799 back = deployedFrom; deployedFrom = class_1799.field_8037;
			String name = back.method_7964().getString();
			// An offline or unknown player gives null, and the item then drops at the creature
			// instead.
			var player = deployedBy == null ? null : world.method_8503().method_3760().method_14602(deployedBy);
			if (player != null) {
				// Drop the item at the player if the inventory is full.
				if (!player.method_31548().method_7394(back)) player.method_7328(back, false);
				NativeApi.message(player, class_2561.method_43470(name + " removed itself right after it was placed, so it is back in your inventory.")
						.method_27692(class_124.field_1054), false);
			} else world.method_8649(new class_1542(world, this.method_23317(), this.method_23318() + 0.5, this.method_23321(), back));
			DrasaFen.LOGGER.warn("Placed object {} removed itself {} ticks after placement; item returned to {}",
					name, field_6012, player == null ? "the ground" : player.method_5477().getString());
		}
		// Runs whether or not a refund happened, so the removal always goes ahead.
		super.method_5650(reason);
	}
	/**
	 * Base attribute set with five values overridden: 16, 0.23, 24, 1 and 0.
	 */
	public static class_5132.class_5133 attributes() {
		return method_26828().method_26868(class_5134.field_23716, 16)
				.method_26868(class_5134.field_23719, 0.23).method_26868(class_5134.field_23717, 24)
				.method_26868(class_5134.field_23721, 1).method_26868(class_5134.field_23722, 0);
	}
	/**
	 * Empty default, so a creature with no design yet reads as blank and discovery() returns null.
	 */
	@Override protected void method_5693(class_2945.class_9222 builder) { super.method_5693(builder); builder.method_56912(CONTENT, ""); }
	@Override public void method_5674(class_2940<?> data) {
		super.method_5674(data);
		// Re-decodes at once because method_55694 reads cached directly, not through discovery().
		if (CONTENT.equals(data)) { cached = null; discovery(); method_18382(); }
	}
	/** Collision follows the rendered model, not the vanilla humanoid default. */
	@Override public class_4048 method_55694(class_4050 pose) {
		// Falls back to the parent size when the design is not decoded or has no parts.
		if (cached == null || cached.art() == null || cached.art().parts().isEmpty()) return super.method_55694(pose);
		// Parts sit on a 16-unit grid centred on 8 horizontally; these minimums give at least 0.25
		// by 0.25 blocks at scale 1. A part at x 2 with w 12 reaches 6 from centre, giving width
		// 0.75; a top edge at 20 gives height 1.25; scale 2 doubles both to 1.5 by 2.5.
		float horizontal = 2.0f;
		float vertical = 4.0f;
		for (VisualDesign.Part p : cached.art().parts()) {
			horizontal = Math.max(horizontal, Math.max(Math.max(Math.abs(p.x() - 8), Math.abs((p.x() + p.w()) - 8)),
					Math.max(Math.abs(p.z() - 8), Math.abs((p.z() + p.d()) - 8))));
			vertical = Math.max(vertical, p.y() + p.h());
		}
		float scale = modelScale();
		return class_4048.method_18384((horizontal / 8.0f) * scale, (vertical / 16.0f) * scale);
	}
	/**
	 * Scale 1 when there is no design or no program.
	 */
	public float modelScale() { Discovery d = discovery(); return d == null || d.program() == null ? 1f : (float) d.program().scale(); }
	/**
	 * False for unowned creatures, because the owner field is null.
	 */
	public boolean ownedBy(class_1657 player) { return player.method_5667().equals(owner); }
	/**
	 * Sets drive values for the current tick only; the next server tick with a program resets
	 * them.
	 */
	public void drive(double speed, double turn) { driveSpeed = speed; driveTurn = turn; driven = true; }
	public class_1277 inventory() { return cargo; }
	public class_1355 behaviorGoals() { return field_6201; }
	public class_1355 behaviorTargets() { return field_6185; }
	/**
	 * Null unless the owner is a server player present in this world.
	 */
	public class_3222 behaviorOwner() { return owner != null && method_37908().method_18470(owner) instanceof class_3222 p ? p : null; }
	/**
	 * API version 2 selects the Java runtime path; any other version uses the owner-gated script
	 * path.
	 */
	public boolean javaBehavior() { Discovery d = discovery(); return d != null && d.program() != null && d.program().apiVersion() == 2; }
	/**
	 * Also run after loading, so saved creatures start with no drive or input.
	 */
	public void brake() { driveSpeed = 0; driveTurn = 0; inputForward = 0; inputStrafe = 0; inputPrimary = false; inputSecondary = false; inputJump = false; }
	@Override public class_1309 method_5642() { return method_31483() instanceof class_1309 rider ? rider : super.method_5642(); }
	/**
	 * Seat entries are fractions of the parts' bounding box, which starts inverted (16, 24, 16
	 * against 0) so the first part sets it. Parts spanning x 4 to 12 with seat x 0.5 give 8, and
	 * (8 - 8) / 16 = 0; y 0 to 16 with seat 0.75 gives 0.75. The offset is then scaled and rotated
	 * by 180 minus the yaw, and seat needs at least three entries.
	 */
	@Override public class_243 method_52538(class_1297 passenger) {
		Discovery d = discovery(); if (d == null || d.program() == null) return super.method_52538(passenger);
		List<Double> seat = d.program().seat();
		double x0=16, y0=24, z0=16, x1=0, y1=0, z1=0;
		for (VisualDesign.Part p : d.art().parts()) { x0=Math.min(x0,p.x()); y0=Math.min(y0,p.y()); z0=Math.min(z0,p.z());
			x1=Math.max(x1,p.x()+p.w()); y1=Math.max(y1,p.y()+p.h()); z1=Math.max(z1,p.z()+p.d()); }
		class_243 offset = new class_243((x0 + (x1 - x0) * seat.get(0) - 8) / 16, (y0 + (y1 - y0) * seat.get(1)) / 16,
				(z0 + (z1 - z0) * seat.get(2) - 8) / 16).method_1021(modelScale()).method_1024((float) Math.toRadians(180 - method_36454()));
		return method_19538().method_1019(offset);
	}
	@Override public void method_6091(class_243 input) {
		// Without a program, or for a Java behaviour not driven this tick, the parent movement
		// runs unchanged.
		Discovery d = discovery(); if (d == null || d.program() == null || (javaBehavior() && !driven)) { super.method_6091(input); return; }
		if (method_37908().field_9236) return;
		// Values are per second, divided by 20 per tick: driveSpeed 4 moves 0.2 per tick and
		// driveTurn 40 turns 2 degrees per tick. Body and head yaw follow the body.
		method_36456(method_36454() + (float) (driveTurn / 20)); method_5636(method_36454()); method_5847(method_36454());
		double angle = Math.toRadians(method_36454()); double speed = driveSpeed / 20;
		double vy = method_18798().field_1351;
		// Vertical speed stays 0 while on the ground and not rising; otherwise it drops by 0.08
		// each tick.
		class_243 velocity = new class_243(-Math.sin(angle) * speed, method_24828() && vy <= 0 ? 0 : vy - 0.08, Math.cos(angle) * speed);
		method_18799(velocity); method_5784(class_1313.field_6308, velocity);
		// Damping by 0.91 horizontally and 0.98 vertically is applied after the move, so it
		// affects the next tick.
		method_18799(method_18798().method_18805(0.91, 0.98, 0.91)); method_29242(false);
	}
	/**
	 * Also renames the creature to the design's readable name.
	 */
	public void setDiscovery(Discovery d, java.util.UUID owner) {
		cached = d; this.owner = owner;
		field_6011.method_12778(CONTENT, DiscoveryCodec.encode(d));
		method_5665(class_2561.method_43470(d.readableName()));
	}
	public Discovery discovery() {
		String json = field_6011.method_12789(CONTENT); if (json.isBlank()) return null;
		// A decode failure returns null without caching, so decoding is retried on each later
		// call.
		if (cached == null) try { cached = DiscoveryCodec.decode(json); } catch (RuntimeException ignored) { return null; }
		return cached;
	}
	@Override public void method_5652(class_2487 nbt) {
		super.method_5652(nbt); nbt.method_10582("discovery", field_6011.method_12789(CONTENT));
		if (owner != null) nbt.method_25927("ic_owner", owner);
		PersistentInventory.write(cargo, nbt, "cargo", method_56673());
		nbt.method_10566("ic_script", scriptState);
		nbt.method_10556("ic_death_processed", deathProcessed);
	}
	@Override public void method_5749(class_2487 nbt) {
		super.method_5749(nbt); field_6011.method_12778(CONTENT, Compat.getString(nbt, "discovery", ""));
		// The cache is cleared so the loaded encoding is decoded on first use.
		cached = null; owner = nbt.method_25928("ic_owner") ? nbt.method_25926("ic_owner") : null;
		PersistentInventory.read(cargo, nbt, "cargo", method_56673());
		scriptState = nbt.method_10562("ic_script");
		deathProcessed = Compat.getBoolean(nbt, "ic_death_processed", false);
		brake();
	}
	@Override public void method_6007() {
		Discovery scripted = discovery();
		if (method_37908() instanceof class_3218 sw) {
			// A change is detected by identity; the new design is resynced to clients and the old
			// error marker is dropped.
			Discovery updated = LivePrograms.current(sw, scripted); if (updated != scripted) { setDiscovery(updated, owner); scriptState.method_10551("_ic_error"); scripted = updated; }
		}
		if (!method_37908().field_9236 && scripted != null && scripted.program() != null) {
			// Non-Java programs stop pathing each tick. Java programs tick with the riding server
			// player, or else the owner, possibly null; other programs tick only with the owner
			// within 48 blocks (2304 = 48 squared).
			driveSpeed = 0; driveTurn = 0; driven = false; if (!javaBehavior()) method_5942().method_6340();
			if (javaBehavior()) ScriptRuntime.entity("on_tick", this, method_31483() instanceof class_3222 rider ? rider : behaviorOwner());
			else if (owner != null && method_37908().method_18470(owner) instanceof class_3222 player && method_5858(player) <= 2304)
				ScriptRuntime.entity("on_tick", this, player);
		}
		// Restores health saved at pickup once, clamped to 0..max, then removes the key.
		if (!method_37908().field_9236 && scriptState.method_10545("_ic_pickup_health")) { method_6033(Math.clamp(Compat.getFloat(scriptState, "_ic_pickup_health", 0f), 0f, method_6063())); scriptState.method_10551("_ic_pickup_health"); }
		if (javaBehavior() && !method_37908().field_9236) {
			// A throw from the base AI stops the Java program through an on_ai context instead of
			// escaping the tick; the budget always ends in finally.
			RuntimeBudget.begin(); try { super.method_6007(); }
			catch (Throwable error) { JavaRuntime.stop(ScriptRuntime.entityContext("on_ai", this, behaviorOwner()), error); }
			finally { RuntimeBudget.end(); }
		} else super.method_6007();
		if (method_37908().field_9236) return;
		// Programmed creatures skip the built-in traits.
		if (scripted != null && scripted.program() != null) return;
		// Stops pathing once within 2.5 blocks of the owner (6.25 squared).
		if (owner != null && !method_5942().method_6357()) {
			var nearbyOwner = method_37908().method_18470(owner);
			if (nearbyOwner != null && method_5858(nearbyOwner) < 6.25) method_5942().method_6340();
		}
		// Runs once every 20 ticks, on the tick matching the entity id mod 20.
		if (field_6012 % 20 != Math.floorMod(method_5628(), 20)) return; Discovery d = discovery(); if (d == null || owner == null) return;
		var player = method_37908().method_18470(owner);
		// Non-server players, or owners farther than 24 blocks, stop the creature.
		if (!(player instanceof class_3222 sp) || player.method_5858(this) > 24 * 24) { method_5942().method_6340(); return; }
		// Paths to the owner while farther than 3 blocks (9 squared).
		if (d.has("follow") || d.has("gather") || d.has("garden")) { if (method_5858(player) > 9) method_5942().method_6335(player, 1); else method_5942().method_6340(); }
		if (d.has("gather")) {
			// Picks up items within 2 blocks of the bounding box, inserting a copy and then
			// shrinking or removing the drop by what fit.
			for (class_1542 drop : method_37908().method_8390(class_1542.class, method_5829().method_1014(2), e -> e.method_5805() && !e.method_6977())) {
				var stack = drop.method_6983().method_7972(); var remaining = cargo.method_5491(stack);
				if (remaining.method_7947() != drop.method_6983().method_7947()) { if (remaining.method_7960()) drop.method_31472(); else drop.method_6979(remaining); }
			}
			// Within 3 blocks, each non-empty slot is offered straight to the owner's inventory.
			if (method_5858(player) < 9) for (int i = 0; i < cargo.method_5439(); i++) { class_1799 stack = cargo.method_5438(i); if (!stack.method_7960()) { sp.method_31548().method_7394(stack); cargo.method_5431(); } }
		}
		// The 20-tick window holds exactly one trait tick, so this heals 1 at most once per 200
		// ticks, within 6 blocks.
		if (d.has("heal") && field_6012 % 200 < 20 && method_5858(player) < 36 && player.method_6032() < player.method_6063()) player.method_6025(1);
		// Checks a 7 by 3 by 7 box and grows the first eligible crop by one stage; the break
		// limits this to one crop per run, at most once per 100 ticks.
		if (d.has("garden") && field_6012 % 100 < 20) for (class_2338 p : class_2338.method_10097(method_24515().method_10069(-3,-1,-3), method_24515().method_10069(3,1,3))) {
			if (method_37908().method_22340(p) && method_37908().method_8505(player, p)) { class_2680 state = method_37908().method_8320(p); if (state.method_26204() instanceof class_2302 crop && !crop.method_9825(state)) { method_37908().method_8652(p, crop.method_9828(crop.method_9829(state) + 1), 3); method_37908().method_20290(1505, p, 0); break; } }
		}
	}
	/**
	 * Owner pickup needs the trait, an empty used hand, ownership, a live creature with no death
	 * or pickup yet, field_6235 of 0, no living target and no attacker within the last 100 ticks,
	 * plus the remaining state checks.
	 */
	@Override protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		MobTraits traits = mobTraits();
		if (traits != null && traits.ownerPickup() && player.method_5715() && player.method_5998(hand).method_7960()
				&& ownedBy(player) && method_5805() && !deathProcessed && !method_5782() && !method_5765()
				&& field_6235 == 0 && (method_5968() == null || !method_5968().method_5805())
				&& (method_6065() == null || field_6012 - method_6117() > 100)) {
			if (!method_37908().field_9236) {
				Discovery d = discovery(); if (d == null) return class_1269.field_5811;
				// The copy carries current health so the placed creature restores it on its first
				// tick.
				class_2487 saved = scriptState.method_10553(); saved.method_10548("_ic_pickup_health", method_6032());
				class_1799 stack = Stacks.create(d); ScriptRuntime.state(stack, saved);
				// Fails with a message when no free or matching slot exists or the insert does not
				// take the stack.
				if (player.method_31548().method_7376() < 0 && player.method_31548().method_7390(stack) < 0
						|| !player.method_31548().method_7394(stack)) {
					NativeApi.message(player, class_2561.method_43470("Make room in your inventory to pick this creature up."), true);
					return class_1269.field_5814;
				}
				// Marking death processed and clearing the placement item blocks any refund or
				// later death handling; cargo drops before removal.
				deathProcessed = true; deployedFrom = class_1799.field_8037; dropCargo(); method_31472();
			}
			return class_1269.field_5812;
		}
		// Java programs answer any player; other programs answer only the owner.
		Discovery d = discovery(); if (d == null || d.program() == null || !(javaBehavior() || ownedBy(player))) return super.method_5992(player, hand);
		if (method_37908().field_9236) return class_1269.field_5812;
		boolean handled = ScriptRuntime.entity("on_interact", this, (class_3222) player, c -> c.hand = hand);
		// An unhandled main hand retries with the other hand when that hand holds something.
		if (!handled && javaBehavior() && hand == class_1268.field_5808 && !player.method_6079().method_7960())
			handled = ScriptRuntime.entity("on_interact", this, (class_3222) player, c -> c.hand = class_1268.field_5810);
		return handled ? class_1269.field_21466 : class_1269.field_5811;
	}
	/**
	 * Removes each non-empty stack from its slot and drops it, on the server only.
	 */
	private void dropCargo() { if (!(method_37908() instanceof class_3218 world)) return; for (int i=0; i<cargo.method_5439(); i++) if (!cargo.method_5438(i).method_7960()) method_5775(cargo.method_5441(i)); }
	/**
	 * The on_damage hook may cancel the damage, returning false, or change the amount passed on.
	 */
	@Override public boolean method_5643(class_1282 source, float amount) {
		if (javaBehavior() && !method_37908().field_9236) {
			BehaviorContext c = ScriptRuntime.entityContext("on_damage", this, behaviorOwner());
			c.damageSource = source; c.amount = amount;
			if (JavaRuntime.invoke(this, c)) return false;
			amount = c.amount;
		}
		return super.method_5643(source, amount);
	}
	private MobTraits mobTraits() { Discovery d = discovery(); return d == null || d.traits() == null ? null : d.traits().mob(); }
	/**
	 * Only in vanilla mode: an explicit loot table wins; otherwise the native type's own table, if
	 * that id parses and is registered.
	 */
	private java.util.Optional<class_5321<class_52>> discoveryLootTable() {
		MobTraits traits = mobTraits();
		if (traits == null || !"vanilla".equals(traits.lootMode())) return java.util.Optional.empty();
		if (traits.lootTable() != null) return java.util.Optional.of(class_5321.method_29179(class_7924.field_50079,
				class_2960.method_60654(traits.lootTable())));
		if (traits.nativeType() == null) return java.util.Optional.empty();
		class_2960 id = class_2960.method_12829(traits.nativeType());
		return id == null || !class_7923.field_41177.method_10250(id) ? java.util.Optional.empty()
				: java.util.Optional.of(class_7923.field_41177.method_10223(id).method_16351());
	}
	/**
	 * Unknown modes drop nothing; "self" drops the creature as an item carrying its script state.
	 */
	protected void method_16077(class_1282 source, boolean causedByPlayer) {
		if (!(method_37908() instanceof class_3218 world)) return;
		MobTraits traits = mobTraits(); if (traits == null) return;
		switch (traits.lootMode()) {
			case "vanilla" -> dropDiscoveryLoot(world, source, causedByPlayer);
			case "drops" -> MobLoot.explicit(this, traits);
			case "self" -> { Discovery d = discovery(); if (d != null) { class_1799 stack = Stacks.create(d); ScriptRuntime.state(stack, scriptState); method_5775(stack); } }
			default -> { }
		}
	}
	private void dropDiscoveryLoot(class_3218 world, class_1282 source, boolean causedByPlayer) {
		discoveryLootTable().ifPresent(key -> {
			class_8567.class_8568 builder = new class_8567.class_8568(world)
					.method_51874(class_181.field_1226, this).method_51874(class_181.field_24424, method_19538())
					.method_51874(class_181.field_1231, source).method_51877(class_181.field_1230, source.method_5529())
					.method_51877(class_181.field_1227, source.method_5526());
			class_1657 killer = field_6258;
			// Player-caused kills add the killer to the loot context.
			if (causedByPlayer && killer != null) builder.method_51874(class_181.field_1233, killer).method_51871(killer.method_7292());
			world.method_8503().method_58576().method_58295(key).method_51880(builder.method_51875(class_173.field_1173),
					method_51851(), stack -> method_5775(stack));
		});
	}
	@Override public void method_6078(class_1282 source) {
		// The flag stops repeat calls, and clearing the placement item blocks a refund on the
		// later removal.
		if (deathProcessed) return; deathProcessed = true; deployedFrom = class_1799.field_8037; super.method_6078(source);
		if (!method_37908().field_9236) {
			// The on_death hook receives the killer only when it is a server player.
			if (javaBehavior()) ScriptRuntime.entity("on_death", this, source.method_5529() instanceof class_3222 p ? p : null, c -> { c.damageSource = source; c.other = source.method_5529(); });
			dropCargo();
		}
	}
	/**
	 * Always false, whatever the distance.
	 */
	public boolean method_5974(double distance) { return false; }
}

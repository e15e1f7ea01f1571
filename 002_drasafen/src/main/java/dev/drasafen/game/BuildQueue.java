package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.runtime.RuntimeBudget;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_4076;
import net.minecraft.server.MinecraftServer;

/**
 * Places queued blocks, structure templates and follow-up actions on the server thread,
 * a bounded amount of work per tick.
 */
public final class BuildQueue {
	private record Place(class_3218 world, class_2338 pos, class_2680 state) {}

	private record Template(class_3218 world, class_2960 id, class_2338 pos, class_2470 rotation) {}

	/** An action run on the server thread in queue order; failures go to {@code failed}. */
	private record Then(Runnable action, Consumer<Throwable> failed) {}

	private static final ArrayDeque<Object> QUEUE = new ArrayDeque<>();

	/** Maximum number of queued jobs accepted by {@link #block}. */
	public static final int LIMIT = 1_000_000;

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(BuildQueue::tick);
		// Jobs hold worlds of the stopping server, so nothing queued is allowed to carry over into
		// a later server.
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> QUEUE.clear());
	}

	public static int pending() {
		return QUEUE.size();
	}

	public static void block(class_3218 world, class_2338 pos, class_2680 state) {
		if (world == null || pos == null || state == null) {
			throw new IllegalArgumentException("build needs a world, position and block state");
		}
		if (QUEUE.size() >= LIMIT) {
			throw new IllegalStateException("Build queue is full (" + LIMIT + " blocks)");
		}
		QUEUE.add(new Place(world, pos.method_10062(), state));
	}

	/** Queues a vanilla structure template; the server resolves it by namespaced id. */
	public static void template(class_3218 world, String id, class_2338 pos, class_2470 rotation) {
		class_2960 key = class_2960.method_12829(id);
		// Unknown ids are rejected when queued. tick() looks the template up again and skips it
		// silently if it is missing by then.
		if (key == null || world.method_8503().method_27727().method_15094(key).isEmpty()) {
			throw new IllegalArgumentException("Unknown structure template " + id
					+ " (e.g. minecraft:igloo/top, minecraft:village/plains/houses/plains_temple_3)");
		}
		QUEUE.add(new Template(world, key, pos.method_10062(), rotation == null ? class_2470.field_11467 : rotation));
	}

	/** Clears the box between two corners: entities inside are moved just past the nearest
	 * edge, the blocks are replaced with air from the top down, and when a foundation is
	 * given each column below is filled down to the first solid block without fluid
	 * (at most 24 blocks). */
	public static void site(class_3218 world, class_2338 a, class_2338 b, class_2680 foundation) {
		int x0 = Math.min(a.method_10263(), b.method_10263());
		int x1 = Math.max(a.method_10263(), b.method_10263());
		int y0 = Math.min(a.method_10264(), b.method_10264());
		int y1 = Math.max(a.method_10264(), b.method_10264());
		int z0 = Math.min(a.method_10260(), b.method_10260());
		int z1 = Math.max(a.method_10260(), b.method_10260());
		// The volume is computed as a long so that corners far apart cannot wrap around before the
		// check. Sides up to 129 blocks pass the edge test, but 129 x 129 x 129 = 2,146,689 is
		// over 500,000, so the volume cap is what binds. For example, 129 x 30 x 129 = 499,230 is
		// accepted.
		long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
		if (volume > LIMIT / 2 || x1 - x0 > 128 || z1 - z0 > 128 || y1 - y0 > 128) {
			throw new IllegalArgumentException("Site too large: at most 128 blocks per side and " + (LIMIT / 2) + " blocks");
		}
		// Entities not riding anything are teleported out of the site when the queue reaches this step.
		class_238 box = new class_238(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
		// The move is queued ahead of the air placements, so entities leave before any block
		// changes. The entity list is read when the job runs, not when site() is called.
		QUEUE.add(new Then(() -> {
			// The box is grown by 0.5 so that entities overlapping an edge are moved too.
			for (class_1297 e : world.method_8333(null, box.method_1014(0.5),
					entity -> !entity.method_5765())) {
				double dw = e.method_23317() - x0;
				double de = x1 + 1 - e.method_23317();
				double dn = e.method_23321() - z0;
				double ds = z1 + 1 - e.method_23321();
				// Each entity goes to the nearest side face, 1.5 blocks beyond it. For x0 = 0 and
				// x1 = 9, an entity at x = 1.2 has dw = 1.2 as the minimum and lands at x = -1.5.
				// When dw or de ties with dn or ds, both axes move.
				double m = Math.min(Math.min(dw, de), Math.min(dn, ds));
				double tx = m == dw ? x0 - 1.5D : m == de ? x1 + 2.5D : e.method_23317();
				double tz = m == dn ? z0 - 1.5D : m == ds ? z1 + 2.5D : e.method_23321();
				int ty = world.method_8624(class_2902.class_2903.field_13203,
						(int) Math.floor(tx), (int) Math.floor(tz));
				e.method_48105(world, tx, ty, tz, Set.of(), e.method_36454(), e.method_36455());
			}
		}, error -> DrasaFen.LOGGER.warn("Site clearing failed: {}", error.toString())));
		class_2680 air = class_2246.field_10124.method_9564();
		// top layer first
		for (int y = y1; y >= y0; y--) {
			for (int x = x0; x <= x1; x++) {
				for (int z = z0; z <= z1; z++) {
					QUEUE.add(new Place(world, new class_2338(x, y, z), air));
				}
			}
		}
		if (foundation != null) {
			for (int x = x0; x <= x1; x++) {
				for (int z = z0; z <= z1; z++) {
					// Fill downward until a solid block without fluid, at most 24 blocks below the site.
					for (int y = y0 - 1; y >= y0 - 24 && y >= world.method_31607(); y--) {
						class_2338 pos = new class_2338(x, y, z);
						class_2680 state = world.method_8320(pos);
						// Terrain is read now, at queue time, so the fill depth reflects the world
						// as it was when site() ran, not when the blocks are placed.
						if (state.method_26212(world, pos) && state.method_26227().method_15769()) {
							break;
						}
						QUEUE.add(new Place(world, pos, foundation));
					}
				}
			}
		}
	}

	/** Runs an action on the server thread after everything queued before it. */
	public static void then(Runnable action, Consumer<Throwable> failed) {
		QUEUE.add(new Then(action, failed));
	}

	private static void tick(MinecraftServer server) {
		if (QUEUE.isEmpty()) {
			return;
		}
		// About 12 ms of work per tick; the clock is checked every 64 placements.
		long end = System.nanoTime() + 12_000_000L;
		int placed = 0;
		// The clock is only read when placed is a positive multiple of 64. A template fills up the
		// current 64 placements, so the clock is read right after it. Then jobs add nothing to placed.
		while (!QUEUE.isEmpty() && ((placed & 63) != 0 || placed <= 0 || System.nanoTime() <= end)) {
			Object job = QUEUE.poll();
			try {
				if (job instanceof Place p) {
					// A position in an unloaded chunk is dropped, not retried, but it still counts
					// toward placed.
					if (p.world().method_8393(class_4076.method_18675(p.pos().method_10263()),
							class_4076.method_18675(p.pos().method_10260()))) {
						p.world().method_8652(p.pos(), p.state(), 3);
					}
					placed++;
				} else if (job instanceof Template t) {
					t.world().method_8503().method_27727().method_15094(t.id()).ifPresent(template ->
							template.method_15172(t.world(), t.pos(), t.pos(),
									new class_3492().method_15123(t.rotation()),
									t.world().method_8409(), 2));
					placed += 64 - (placed & 63);
				} else if (job instanceof Then then) {
					RuntimeBudget.begin();
					try {
						then.action().run();
					} catch (Throwable error) {
						then.failed().accept(error);
					} finally {
						// Runs in finally, so the budget is closed even when the action or its
						// failure handler throws.
						RuntimeBudget.end();
					}
				}
			} catch (RuntimeException error) {
				// One broken job must not stop the rest of the queue.
				DrasaFen.LOGGER.warn("Build step skipped: {}", error.toString());
			}
		}
	}

	private BuildQueue() {}
}

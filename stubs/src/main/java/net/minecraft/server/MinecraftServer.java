// Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): not the real game server. It holds the
// worlds and the player list, counts ticks and runs queued tasks on its own thread; host.HostLauncher drives it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2780;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_9383;

public class MinecraftServer implements Executor {
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 players = new class_3324(this);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final class_2989 advancements = new class_2989();
	private final class_3485 structures = new class_3485();
	private final class_9383 reloadable = new class_9383();
	private final class_3312 profiles = new class_3312();
	private final Path worldDir;
	private class_3218 overworld;
	private GameProfile host;
	private volatile Thread thread;
	private int ticks;

	/** A server whose save lives in worldDir. */
	public MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
	}

	/** Adds a world; the first one added is the overworld, whose border each later one follows. */
	public class_3218 addWorld(class_5321<class_1937> key) {
		class_3218 world = new class_3218(this, key);
		worlds.put(key, world);
		if (overworld == null) overworld = world;
		else overworld.method_8621().method_11983(new class_2780.class_3976(world.method_8621()));
		return world;
	}

	/** Makes the calling thread the server thread. */
	public void bindThread() {
		thread = Thread.currentThread();
	}

	/** One tick: queued tasks, then every world (with its entities and players). */
	public void tick() {
		ticks++;
		runTasks();
		for (class_3218 world : List.copyOf(worlds.values())) world.tick();
	}

	/** Runs every queued task. */
	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
	}

	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** The overworld. */
	public class_3218 method_30002() {
		return overworld;
	}

	/** The world with that key, or null. */
	public class_3218 method_3847(class_5321<class_1937> key) {
		return worlds.get(key);
	}

	/** The player list. */
	public class_3324 method_3760() {
		return players;
	}

	/** Ticks run so far. */
	public int method_3780() {
		return ticks;
	}

	/** A folder of the world save. */
	public Path method_27050(class_5218 path) {
		return worldDir.resolve(path.name()).normalize();
	}

	/** True on the server thread. */
	public boolean method_18854() {
		// Gives false on every thread until bindThread runs, while the game's server holds its
		// thread from the start.
		return Thread.currentThread() == thread;
	}

	/** Names the player who hosts this integrated server. */
	public void setHost(GameProfile profile) {
		host = profile;
	}

	/** True for the player who hosts this server. */
	public boolean method_19466(GameProfile profile) {
		// Matches by UUID, where the game's integrated server matches the host by name, ignoring
		// case.
		return host != null && profile != null && host.getId().equals(profile.getId());
	}

	/** False: this is the integrated server of one process. */
	public boolean method_3816() {
		return false;
	}

	/** The registries (the static ones; this host has no data-driven registries). */
	public class_5455 method_30611() {
		return class_5455.INSTANCE;
	}

	/** The profiles of the players who joined. */
	public class_3312 method_3793() {
		return profiles;
	}

	public class_2989 method_3851() {
		return advancements;
	}

	public class_3485 method_27727() {
		return structures;
	}

	public class_9383 method_58576() {
		return reloadable;
	}

	/** A command source for the server itself (permission level 4). */
	public class_2168 method_3739() {
		return new class_2168(this, null, 4);
	}

	/** Saves: this host keeps its state in memory, so there is nothing to write. */
	public boolean method_3723(boolean suppressLogs, boolean flush, boolean force) {
		return true;
	}
}

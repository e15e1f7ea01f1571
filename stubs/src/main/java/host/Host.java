// Part of the host launcher (a stand-in for the game's launcher and integrated server start, not the real game): one
// running host, its server, its player and its server thread. HostLauncher.main drives it from standard input;
// tests drive it through command(...), tick(...) and runOnServer(...).
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_1703;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7471;
import net.minecraft.class_746;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike the game, where the client ticks on its own render thread, here the integrated server and
 * the client both tick on the one daemon "Server thread", so a client tick never runs at the same
 * time as a server tick.
 */
public final class Host {
	/** The host player's name and id. */
	public static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Host".getBytes()), "Host");

	private static class_310 sharedClient;
	private final MinecraftServer server;
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Server thread");
		t.setDaemon(true);
		return t;
	});
	private final class_310 client;
	private class_3222 player;
	private ScheduledExecutorService clock;
	private boolean stopped;

	private Host(Path gameDir, class_310 client) {
		this.server = new MinecraftServer(gameDir.resolve("world"));
		this.client = client;
	}

	/** Loads the entrypoints, starts the server and lets the host player join. */
	static synchronized Host start(Path gameDir, Consumer<String> printer) {
		// The mods initialize once per process, as in the game; a later host reuses them and the client.
		if (sharedClient == null) {
			Accessors.install();
			sharedClient = new class_310();
			FabricLoader loader = FabricLoader.getInstance();
			for (PreLaunchEntrypoint entry : loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class))
				entry.onPreLaunch();
			for (ModInitializer entry : loader.getEntrypoints("main", ModInitializer.class))
				entry.onInitialize();
			for (ClientModInitializer entry : loader.getEntrypoints("client", ClientModInitializer.class))
				entry.onInitializeClient();
		}
		Host host = new Host(gameDir, sharedClient);
		host.runOnServer(() -> {
			host.open(printer);
			return null;
		});
		return host;
	}

	/** On the server thread: worlds, commands, start events, then the player's join. */
	private void open(Consumer<String> printer) {
		server.bindThread();
		try {
			Files.createDirectories(server.method_27050(class_5218.field_24188));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.addWorld(dimension(class_2960.method_60655("minecraft", "overworld")));
		for (class_2960 id : ModData.files("dimension").keySet()) server.addWorld(dimension(id));
		ModData.files("advancement").forEach(server.method_3851()::add);
		// The game hands this callback a registry access and a registration environment; this stub
		// passes null for both, so a mod that reads either gets null.
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		class_3218 overworld = server.method_30002();
		player = new class_3222(server, overworld, PROFILE);
		player.onShown = printer;
		player.setPermissionLevel(4);
		player.method_7336(class_1934.method_8378("creative", null));
		server.setHost(PROFILE);
		overworld.method_18213(player);
		server.method_3760().add(player);
		client.server = server;
		client.field_1687 = new class_638(overworld.method_27983());
		client.field_1724 = new class_746(client.field_1687, PROFILE);
		client.field_1761.toServer = (syncId, buttonId) -> server.execute(() -> {
			class_1703 menu = player.field_7512;
			if (menu != null && menu.field_7763 == syncId) menu.method_7604(player, buttonId);
		});
		// The game gives JOIN a packet sender; this stub passes null in its place.
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
	}

	private static class_5321<class_1937> dimension(class_2960 id) {
		return class_5321.method_29179(class_7924.field_41223, id);
	}

	/** Ticks 20 times a second until stopped. */
	void runClock() {
		clock = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Server clock");
			t.setDaemon(true);
			return t;
		});
		clock.scheduleAtFixedRate(() -> thread.execute(this::tickOnce), 50, 50, TimeUnit.MILLISECONDS);
	}

	private void tickOnce() {
		if (stopped) return;
		server.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
		// The client's world follows the host player across dimensions, as the game's respawn packet switches it.
		class_5321<class_1937> where = player.method_37908().method_27983();
		if (!client.field_1687.method_27983().equals(where)) client.field_1687 = new class_638(where);
		client.field_1687.tick();
		client.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
	}

	/** Runs job on the server thread and waits for its result; its exception is rethrown. */
	public <T> T runOnServer(Callable<T> job) {
		try {
			return thread.submit(job).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException runtime) throw runtime;
			if (e.getCause() instanceof Error error) throw error;
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Runs n server ticks now. */
	public void tick(int n) {
		runOnServer(() -> {
			for (int i = 0; i < n; i++) tickOnce();
			return null;
		});
	}

	/**
	 * Runs a line as the host player's: "/…" through the command dispatcher (a failure is shown in chat, as the
	 * game does), anything else as chat. Returns the lines the player was shown meanwhile.
	 */
	public List<String> command(String line) {
		return runOnServer(() -> {
			int before = player.shown.size();
			if (line.startsWith("/")) execute(line.substring(1));
			else chat(line);
			return List.copyOf(player.shown.subList(before, player.shown.size()));
		});
	}

	private void execute(String command) {
		try {
			dispatcher.execute(command, player.method_5671());
		} catch (CommandSyntaxException e) {
			player.show("[chat] " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			player.show("[chat] An unexpected error occurred trying to execute that command: " + e);
		}
	}

	private void chat(String message) {
		// The game supplies the message-type parameters here and broadcasts the signed message;
		// this stub passes null for the parameters and broadcasts plain text in the "<name>
		// message" form instead.
		if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(message), player, null))
			server.method_3760().method_43514(
					class_2561.method_43470("<" + PROFILE.getName() + "> " + message), false);
	}

	/** The lines the player was shown so far ("[chat] …", "[title] …", "[screen] …"). */
	public List<String> chat() {
		return List.copyOf(player.shown);
	}

	public MinecraftServer server() {
		return server;
	}

	public class_3222 player() {
		return player;
	}

	/** The in-process client. */
	public class_310 client() {
		return client;
	}

	public CommandDispatcher<class_2168> dispatcher() {
		return dispatcher;
	}

	/** Stops the server: the player leaves, then the stop events fire. */
	public void stop() {
		if (clock != null) clock.shutdownNow();
		runOnServer(() -> {
			ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
			ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
			player.disconnect();
			server.method_3760().remove(player);
			player.method_51469().removePlayer(player);
			client.method_1507(null);
			server.runTasks();
			stopped = true;
			ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
			return null;
		});
		thread.shutdown();
	}
}

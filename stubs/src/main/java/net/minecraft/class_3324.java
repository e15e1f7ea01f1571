// Stand-in for Minecraft's player manager (class_3324): not the real game class. The server's list of online
// players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final MinecraftServer server;
	private final List<class_3222> players = new CopyOnWriteArrayList<>();

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	/** Adds a player that has joined; the user cache remembers them. */
	public void add(class_3222 player) {
		players.add(player);
		server.method_3793().add(player.method_7334());
	}

	/** Removes a player that has left. */
	public void remove(class_3222 player) {
		players.remove(player);
	}

	/** The online players. */
	public List<class_3222> method_14571() {
		// A copy is returned here; Minecraft returns its live player list.
		return new ArrayList<>(players);
	}

	/** The online player with that id, or null. */
	public class_3222 method_14602(UUID id) {
		for (class_3222 player : players) if (player.method_5667().equals(id)) return player;
		return null;
	}

	/** The online player with that name, or null. */
	public class_3222 method_14566(String name) {
		for (class_3222 player : players)
			if (player.method_7334().getName().equalsIgnoreCase(name)) return player;
		return null;
	}

	/** Sends a message to every online player. */
	public void method_43514(class_2561 text, boolean overlay) {
		// Each player gets the message directly; Minecraft's broadcast also logs it on the server.
		for (class_3222 player : players) player.method_7353(text, overlay);
	}

	/** Saves every player: the state is in memory, so nothing is written. */
	public void method_14617() {
	}

	public MinecraftServer server() {
		return server;
	}
}

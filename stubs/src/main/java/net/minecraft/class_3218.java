// Stand-in for Minecraft's server world (class_3218): not the real game class. A world of the host's server: it
// knows its server and its players and is ticked by the server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
	private final MinecraftServer server;
	private final List<class_3222> players = new ArrayList<>();
	/** This host's worlds hold only what is placed in them: a flat generator without layers. */
	private final class_3215 chunks = new class_3215(new class_2897(new class_3232(Optional.empty(), null, List.of())));
	private final class_26 states = new class_26();

	public class_3218(MinecraftServer server, class_5321<class_1937> key) {
		super(key);
		this.server = server;
	}

	public MinecraftServer method_8503() {
		return server;
	}

	/** One tick of the world (time, entities), then of each player in it. */
	public void tick() {
		super.tick();
		for (class_3222 player : List.copyOf(players)) player.method_14226();
	}

	/** Puts a player into this world. */
	public void method_18213(class_3222 player) {
		if (!players.contains(player)) players.add(player);
		player.method_5866(this);
	}

	/** Takes a player out of this world. */
	public void removePlayer(class_3222 player) {
		players.remove(player);
	}

	/** The players in this world. */
	public List<class_3222> method_18456() {
		// This returns a copy, while Minecraft returns the world's live player list.
		return new ArrayList<>(players);
	}

	/** The players in this world that pass the test. */
	public List<class_3222> method_18766(Predicate<? super class_3222> test) {
		return players.stream().filter(test).toList();
	}

	public class_26 method_17983() {
		return states;
	}

	public class_3215 method_14178() {
		return chunks;
	}

	/** The entity or player with that id, or null. */
	public class_1297 method_14190(UUID id) {
		for (class_1297 entity : method_27909()) if (entity.method_5667().equals(id)) return entity;
		return null;
	}

	/** Every entity in this world, players included. */
	public Iterable<class_1297> method_27909() {
		List<class_1297> all = new ArrayList<>(entities());
		for (class_3222 player : players) if (!all.contains(player)) all.add(player);
		return all;
	}

	/** Adds the entity to the world and fires the entity load event. */
	public boolean method_8649(class_1297 entity) {
		if (!super.method_8649(entity)) return false;
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		return true;
	}

	/** Particles for one player: drawn by clients only, so nothing is shown; whether it would be sent. */
	public <T extends class_2394> boolean method_14166(class_3222 player, T particle, boolean force, double x,
			double y, double z, int count, double dx, double dy, double dz, double speed) {
		// There is no distance check here, while Minecraft sends only to a player within range.
		return players.contains(player);
	}

	/** Particles are drawn by clients only: nothing is shown here; the count that would be sent. */
	public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
			double dx, double dy, double dz, double speed) {
		// Every player in the world is counted here, while Minecraft counts only the players near
		// enough to be sent the packet.
		return players.size();
	}
}

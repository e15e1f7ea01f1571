// Stand-in for Minecraft's server player (class_3222): not the real game class. A player on the host's server: it
// has a network handler, a game mode and a permission level, and records every chat line, title, screen and packet
// it is shown (host.HostLauncher prints them).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	/** The lines this player was shown: "[chat] …", "[actionbar] …", "[title] …", "[subtitle] …", "[screen] …". */
	public final List<String> shown = new CopyOnWriteArrayList<>();
	/** Every packet and payload sent to this player. */
	public final List<Object> packets = new CopyOnWriteArrayList<>();
	/** Called with each line shown (the launcher prints it). */
	public Consumer<String> onShown = line -> { };
	public final class_3244 field_13987;
	public final class_3225 field_13974;
	private final MinecraftServer server;
	private final class_2985 advancements = new class_2985();
	private int permissionLevel;
	private int syncId;
	private boolean disconnected;

	public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
		super(world, profile);
		this.server = server;
		this.field_13987 = new class_3244(server, this);
		this.field_13974 = new class_3225(world);
	}

	/** Records and reports a line shown to this player. */
	public void show(String line) {
		shown.add(line);
		onShown.accept(line);
	}

	/** The server world the player is in. */
	public class_3218 method_37908() {
		return (class_3218) super.method_37908();
	}

	public class_3218 method_51469() {
		return method_37908();
	}

	/** A chat message, or the action bar when overlay is true. */
	public void method_7353(class_2561 text, boolean overlay) {
		show((overlay ? "[actionbar] " : "[chat] ") + text.getString());
	}

	public void method_43496(class_2561 text) {
		method_7353(text, false);
	}

	/** Opens the factory's menu and shows its title. */
	public OptionalInt method_17355(class_3908 factory) {
		if (factory == null) return OptionalInt.empty();
		syncId = syncId % 100 + 1;
		class_1703 menu = factory.createMenu(syncId, method_31548(), this);
		if (menu == null) return OptionalInt.empty();
		// Any open menu is replaced without being closed, while Minecraft closes it first.
		field_7512 = menu;
		// The in-process client shows the menu's screen (and names it); without one the title is shown here.
		class_2561 title = factory.method_5476();
		if (class_310.method_1551() == null || !class_3929.open(menu.method_17358(), menu, method_31548(), title))
			show("[screen] " + title.getString());
		return OptionalInt.of(syncId);
	}

	public class_2985 method_14236() {
		return advancements;
	}

	/** Sets the game mode (creative shows in the abilities); false if it was already that mode. */
	public boolean method_7336(class_1934 mode) {
		if (mode == field_13974.method_14257()) return false;
		field_13974.setGameMode(mode);
		// Only creative changes the abilities here, while in Minecraft spectator mode also grants
		// flight and invulnerability.
		boolean creative = mode == class_1934.method_8378("creative", null);
		class_1656 abilities = method_31549();
		abilities.field_7477 = creative;
		abilities.field_7480 = creative;
		abilities.field_7478 = creative;
		return true;
	}

	public boolean method_7325() {
		return field_13974.method_14257() == class_1934.method_8378("spectator", null);
	}

	public void setPermissionLevel(int level) {
		permissionLevel = level;
	}

	public boolean method_5687(int level) {
		return permissionLevel >= level;
	}

	public class_2168 method_5671() {
		return new class_2168(server, this, permissionLevel);
	}

	public boolean method_14239() {
		return disconnected;
	}

	public void disconnect() {
		disconnected = true;
	}

	/** Moves the player to a position in a world. */
	public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch) {
		if (world != method_37908()) {
			method_51469().removePlayer(this);
			world.method_18213(this);
			field_13974.field_14007 = world;
		}
		method_5808(x, y, z, yaw, pitch);
		return true;
	}

	/** One tick of this player. */
	public void method_14226() {
		method_5773();
	}
}

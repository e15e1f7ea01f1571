// Stand-in for Minecraft's server play network handler (class_3244): not the real game class. There is no network
// here: a packet sent to the player is recorded on it, and titles are shown.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_2792 {
	public final class_3222 field_14140;
	private final MinecraftServer server;

	public class_3244(MinecraftServer server, class_3222 player) {
		this.server = server;
		this.field_14140 = player;
	}

	public MinecraftServer server() {
		return server;
	}

	/** Sends a packet to the player. */
	public void method_14364(class_2596<?> packet) {
		// The packet is stored on the player rather than written to a connection as in Minecraft.
		field_14140.packets.add(packet);
		if (packet instanceof class_5904 title) field_14140.show("[title] " + title.comp_2979().getString());
		else if (packet instanceof class_5903 subtitle) field_14140.show("[subtitle] " + subtitle.comp_2978().getString());
	}
}

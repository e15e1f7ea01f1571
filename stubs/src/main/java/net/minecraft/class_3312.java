// Stand-in for Minecraft's user cache (class_3312): not the real game class. Finds the profiles of online players.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import net.minecraft.server.MinecraftServer;

public class class_3312 {
	private final MinecraftServer server;

	public class_3312(MinecraftServer server) {
		this.server = server;
	}

	/** The profile of the player with that name, if known. */
	public Optional<GameProfile> method_14515(String name) {
		return Optional.ofNullable(server.method_3760().method_14566(name)).map(class_3222::method_7334);
	}
}

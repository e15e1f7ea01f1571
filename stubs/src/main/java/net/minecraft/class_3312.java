// Stand-in for Minecraft's user cache (class_3312): not the real game class. Remembers the profile of every player
// who joined the server, online or not.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
	private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

	/** Remembers a profile that joined. */
	public void add(GameProfile profile) {
		byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
	}

	/** The profile of the player with that name, if known. */
	public Optional<GameProfile> method_14515(String name) {
		// Only profiles added here are found; Minecraft's cache can also look an unknown name up
		// through its profile repository.
		return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
	}
}

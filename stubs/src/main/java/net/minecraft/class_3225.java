// Stand-in for Minecraft's server player interaction manager (class_3225): not the real game class. It knows its world
// and the player's game mode.
package net.minecraft;

public class class_3225 {
	protected class_3218 field_14007;
	private class_1934 gameMode = class_1934.method_8378("survival", null);

	/**
	 * Takes the world here, whereas Minecraft's constructor takes the player.
	 */
	public class_3225(class_3218 world) {
		this.field_14007 = world;
	}

	public class_1934 method_14257() {
		return gameMode;
	}

	void setGameMode(class_1934 mode) {
		gameMode = mode;
	}
}

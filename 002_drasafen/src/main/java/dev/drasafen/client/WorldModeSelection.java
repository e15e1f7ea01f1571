package dev.drasafen.client;

import dev.drasafen.game.SoloModes;

/**
 * The world mode chosen on the create-world screen, which implements this interface. The More
 * tab's Challenge button cycles it, and the new world is written with it.
 */
public interface WorldModeSelection {
    SoloModes.Mode imagineMode();

    void imagineMode(SoloModes.Mode mode);
}

/*
 * Builds the wish-drop settings for single-player and LAN worlds by handing WishDropEconomy's
 * settings loader the vanilla preset in place of the grindy one a dedicated server uses.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Wish drops in a single-player or LAN world, which the host plays alone or with friends: the
 * same settings file format as a dedicated server, with the vanilla preset as its defaults.
 */
public final class SoloWishPolicy {
    public static final class Config {
        /** The file's values over the vanilla preset, or the preset alone when there is no file. */
        public static WishDropEconomy.Config load(Path file) throws IOException {
            // A missing file yields the vanilla preset; an existing one is merged over it and
            // checked, so a bad value throws IllegalArgumentException.
            return WishDropEconomy.Config.load(file, "vanilla");
        }

        private Config() {}
    }

    private SoloWishPolicy() {}
}
